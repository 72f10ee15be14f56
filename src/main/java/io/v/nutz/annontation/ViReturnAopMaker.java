/*
 * Registered as the IoC bean $aop_vireturn, it gives each method annotated with ViReturn one
 * interceptor that rewrites the return value.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "$aop_vireturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            chain.doChain();
            // Checked after the method has run; a null return is not a Result either, so it is
            // wrapped too.
            if (!(chain.getReturn() instanceof Result))
                chain.setReturnValue(Result.success().addData(chain.getReturn()));
        });
    }
}
