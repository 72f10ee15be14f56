package io.v.nutz.sys;

import java.lang.annotation.Annotation;

import org.apache.shiro.aop.AnnotationResolver;
import org.nutz.integration.shiro.ShiroActionFilter;

/**
 * Shiro's check of each action; the modules run as AOP subclasses, which don't carry the class-level
 * annotations, so these are read from the class that declares the action.
 */
public class ShiroAuthFilter extends ShiroActionFilter {

    public ShiroAuthFilter(String view) {
        super(view);
        AnnotationResolver resolver = (mi, clazz) -> {
            Annotation annotation = mi.getMethod().getAnnotation(clazz);
            return annotation != null ? annotation : mi.getMethod().getDeclaringClass().getAnnotation(clazz);
        };
        getMethodInterceptors().forEach(interceptor -> interceptor.setResolver(resolver));
    }
}
