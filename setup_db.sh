#!/bin/sh
# Creates the project's databases and users on this machine's MariaDB and loads the project's
# SQL files. Run as root (it uses the server's root account through its socket); it can be run
# again: nothing that exists is dropped.
set -e
cd "$(dirname "$0")"

mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS tortara;
CREATE USER IF NOT EXISTS 'tortara'@'127.0.0.1' IDENTIFIED BY 'tortara';
GRANT ALL ON tortara.* TO 'tortara'@'127.0.0.1';
-- Connector/J's prepareCall reads the procedures' parameter types from mysql.proc
GRANT SELECT ON mysql.proc TO 'tortara'@'127.0.0.1';

CREATE DATABASE IF NOT EXISTS wishanadb;
CREATE USER IF NOT EXISTS 'wish'@'127.0.0.1' IDENTIFIED BY 'PASSWORD_PLACEHOLDER';
GRANT ALL ON wishanadb.* TO 'wish'@'127.0.0.1';
SQL

mysql tortara < src/main/sql/proxy.sql
mysql tortara < src/main/sql/craw_data.sql
mysql tortara < stubs/fax_platform.sql
mysql wishanadb < src/main/sql/wishanadb.sql
echo "databases tortara and wishanadb are ready"
