#!/usr/bin/env bash
# Installs MariaDB when it is missing, starts it on 127.0.0.1 and creates the test database and user.
set -e
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &)
  for i in $(seq 1 60); do
    mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb --protocol=socket -e "CREATE DATABASE IF NOT EXISTS tdutil_test;
  CREATE USER IF NOT EXISTS 'tdutil'@'127.0.0.1' IDENTIFIED BY 'tdutil';
  CREATE USER IF NOT EXISTS 'tdutil'@'localhost' IDENTIFIED BY 'tdutil';
  GRANT ALL ON tdutil_test.* TO 'tdutil'@'127.0.0.1';
  GRANT ALL ON tdutil_test.* TO 'tdutil'@'localhost';"
