-- Proxy farm tables, read off the SQL of CliGetProxy, CooldownCheck and DBUtil.main.

CREATE TABLE IF NOT EXISTS crawler (
	craw_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	craw_user VARCHAR(64) NOT NULL,
	craw_pass VARCHAR(64) NOT NULL,
	craw_status INT NOT NULL DEFAULT 0,
	last_req_time DATETIME NULL
);

CREATE TABLE IF NOT EXISTS domain (
	dm_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dm_name VARCHAR(255) NOT NULL,
	cool_minute INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ip (
	res_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	proxy_ip VARCHAR(64) NOT NULL,
	proxy_port INT NOT NULL,
	proxy_user VARCHAR(64) NULL,
	proxy_pass VARCHAR(64) NULL,
	out_ip VARCHAR(64) NULL,
	res_status INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ip_using (
	aid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	res_id INT NOT NULL,
	dm_id INT NOT NULL,
	craw_id INT NOT NULL,
	craw_ip VARCHAR(64) NULL,
	craw_uni_flag VARCHAR(64) NULL,
	est_duration INT NULL,
	req_time DATETIME NULL,
	ans_time DATETIME NULL,
	begin_use_time DATETIME NULL,
	last_use_time DATETIME NULL,
	curr_status INT NOT NULL DEFAULT 0,
	next_active_time DATETIME NULL
);

CREATE TABLE IF NOT EXISTS ip_using_his (
	his_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	aid INT NOT NULL,
	move_time DATETIME NOT NULL,
	res_id INT NOT NULL,
	dm_id INT NOT NULL,
	craw_id INT NOT NULL,
	craw_ip VARCHAR(64) NULL,
	craw_uni_flag VARCHAR(64) NULL,
	est_duration INT NULL,
	req_time DATETIME NULL,
	ans_time DATETIME NULL,
	begin_use_time DATETIME NULL,
	last_use_time DATETIME NULL,
	curr_status INT NOT NULL,
	next_active_time DATETIME NULL
);
