CREATE TABLE IF NOT EXISTS sys_unit (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    name VARCHAR(120),
    unionid VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS sys_role (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    code VARCHAR(60),
    name VARCHAR(60)
);
CREATE TABLE IF NOT EXISTS sys_user_role (
    userId VARCHAR(32) NOT NULL,
    roleId VARCHAR(32) NOT NULL,
    PRIMARY KEY (userId, roleId)
);
CREATE TABLE IF NOT EXISTS sys_role_permission (
    roleId VARCHAR(32) NOT NULL,
    permission VARCHAR(100) NOT NULL,
    PRIMARY KEY (roleId, permission)
);
CREATE TABLE IF NOT EXISTS jsz_award_list (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    userId VARCHAR(50),
    activityId VARCHAR(50),
    applyDate DATE
);
CREATE OR REPLACE VIEW `user` AS
SELECT u.id, u.loginname, u.username, u.unitid AS unitId, unit.name AS unitname, unit.unionid, un.unionname, un.unioncode
FROM sys_user u
    LEFT JOIN sys_unit unit ON u.unitid = unit.id
    LEFT JOIN sys_union un ON unit.unionid = un.id;
INSERT IGNORE INTO sys_role (id, code, name) VALUES ('admin', 'sysadmin', '系统管理员');
INSERT IGNORE INTO sys_role_permission (roleId, permission) VALUES
    ('admin', 'jsz.hdmange'), ('admin', 'jsz.tkmange'), ('admin', 'jsz.login.record'), ('admin', 'jsz.StepCountingRank'),
    ('admin', 'jsz.cxtj.phbtj'), ('admin', 'jsz.cxtj.leaderboard'), ('admin', 'jsz.union.registerInfo');
INSERT IGNORE INTO sys_user (id, loginname, username, password, salt, zzzt)
VALUES ('admin', 'admin', '管理员', SHA2(CONCAT('jsz-admin-salt', 'admin123'), 256), 'jsz-admin-salt', '在职');
INSERT IGNORE INTO sys_user_role (userId, roleId) VALUES ('admin', 'admin');
