#!/usr/bin/env bash
# Stand-in for NCUSTOMS's MySQL database: Debian's MariaDB with the schema in schema.sql.
# Installs mariadb-server with apt-get if missing (run as root), starts it on 127.0.0.1:3306 only,
# creates database `ncustoms` and user ncustoms/ncustoms (localhost and 127.0.0.1 only) and loads
# the schema. A second run changes nothing and keeps the rows.
#   Run:  bash stubs/ncustoms/start-mariadb.sh
#   Stop: mariadb-admin -uroot shutdown
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    echo "[ncustoms] mariadb-server 설치"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi

# 이 컴퓨터(127.0.0.1:3306)에서만 받는다.
cat > /etc/mysql/mariadb.conf.d/99-ncustoms.cnf <<'EOF'
[mariadbd]
bind-address = 127.0.0.1
port = 3306
EOF

up() { mariadb-admin -uroot --connect-timeout=2 ping >/dev/null 2>&1; }

if ! up; then
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    if ! { command -v service >/dev/null 2>&1 && [ -x /etc/init.d/mariadb ] && service mariadb start >/dev/null 2>&1; }; then
        # 서비스 관리자가 없으면 직접 백그라운드로 띄운다.
        mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
        nohup setsid /usr/sbin/mariadbd --user=mysql >/var/log/mysql-ncustoms.log 2>&1 </dev/null &
    fi
    for _ in $(seq 1 60); do up && break; sleep 1; done
    up || { echo "[ncustoms] MariaDB 가 응답하지 않습니다" >&2; exit 1; }
fi

mariadb -uroot < "$here/schema.sql"
mariadb -uroot <<'EOF'
CREATE USER IF NOT EXISTS 'ncustoms'@'localhost' IDENTIFIED BY 'ncustoms';
CREATE USER IF NOT EXISTS 'ncustoms'@'127.0.0.1' IDENTIFIED BY 'ncustoms';
GRANT ALL PRIVILEGES ON ncustoms.* TO 'ncustoms'@'localhost', 'ncustoms'@'127.0.0.1';
EOF
echo "[ncustoms] MariaDB 127.0.0.1:3306 / database ncustoms / user ncustoms 준비됨"
