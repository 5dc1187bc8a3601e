CREATE DATABASE IF NOT EXISTS imcenter DEFAULT CHARACTER SET utf8mb4;
USE imcenter;
CREATE TABLE IF NOT EXISTS message_body (uuid VARCHAR(32) PRIMARY KEY, content TEXT, delete_flag INT, from_id VARCHAR(64), message_type INT, send_time DATETIME);
CREATE TABLE IF NOT EXISTS message (uuid VARCHAR(32) PRIMARY KEY, delete_flag INT, remind_flag INT, to_id VARCHAR(64), body_id VARCHAR(32));
CREATE TABLE IF NOT EXISTS message_group_msg_body (uuid VARCHAR(32) PRIMARY KEY, content TEXT, delete_flag INT, from_id VARCHAR(64), message_type INT, send_time DATETIME, group_id INT);
CREATE TABLE IF NOT EXISTS message_group_msg (uuid VARCHAR(32) PRIMARY KEY, delete_flag INT, remind_flag INT, to_id VARCHAR(64), body_id VARCHAR(32), group_id INT);
-- 群组在别处创建：成员为逗号分隔的用户id
CREATE TABLE IF NOT EXISTS message_group (sid INT AUTO_INCREMENT PRIMARY KEY, TO_USER_ID TEXT);
