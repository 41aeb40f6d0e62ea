#!/usr/bin/env bash
# Stand-in Scopus database for the tests: installs PostgreSQL if missing, runs a private server on
# 127.0.0.1 (port 5432, or the next free one), (re)creates role and database extrdb and loads
# stubs/data/extrdb.sql. Rerunnable. Prints EXTRDB_URL=, EXTRDB_USER=, EXTRDB_PASSWORD= lines on
# stdout (everything else goes to stderr), so: eval "$(.ci/pg-setup.sh)".
# Settings: EXTRDB_PGDATA (data folder, default /var/tmp/extrdb-pgdata), EXTRDB_PORT (first port
# tried, default 5432), EXTRDB_PASSWORD (default extrdb).
set -euo pipefail

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
SQL=$ROOT/stubs/data/extrdb.sql
PGDATA=${EXTRDB_PGDATA:-/var/tmp/extrdb-pgdata}
PASSWORD=${EXTRDB_PASSWORD:-extrdb}
log() { echo "pg-setup: $*" >&2; }
cd /

find_bin() {
	local d
	if command -v initdb >/dev/null 2>&1; then
		d=$(dirname "$(readlink -f "$(command -v initdb)")")
		[ -x "$d/pg_ctl" ] && { echo "$d"; return; }
	fi
	for d in $(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V -r); do
		[ -x "$d/initdb" ] && [ -x "$d/pg_ctl" ] && { echo "$d"; return; }
	done
	return 0
}

BIN=$(find_bin)
if [ -z "$BIN" ]; then
	log "installing PostgreSQL"
	apt-get update >&2
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql >&2
	BIN=$(find_bin)
fi
[ -n "$BIN" ] || { log "no initdb/pg_ctl found"; exit 1; }
PSQL=$BIN/psql
[ -x "$PSQL" ] || PSQL=psql

# the server runs as postgres when we are root (it refuses to run as root)
if [ "$(id -u)" = 0 ]; then
	id postgres >/dev/null 2>&1 || useradd --system --home-dir /var/lib/postgresql --shell /bin/bash postgres
	as_pg() { runuser -u postgres -- "$@"; }
	OWNER=postgres
else
	as_pg() { "$@"; }
	OWNER=$(id -un)
fi

if [ ! -s "$PGDATA/PG_VERSION" ]; then
	log "initdb $PGDATA"
	mkdir -p "$PGDATA"
	chown "$OWNER" "$PGDATA"
	chmod 700 "$PGDATA"
	as_pg "$BIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --no-locale \
		--auth-local=trust --auth-host=scram-sha-256 >&2
fi

port_busy() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if as_pg "$BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
	PORT=$(sed -n 4p "$PGDATA/postmaster.pid")
	log "server already running on port $PORT"
else
	PORT=${EXTRDB_PORT:-5432}
	while port_busy "$PORT"; do PORT=$((PORT + 1)); done
	log "starting server on 127.0.0.1:$PORT"
	as_pg "$BIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w \
		-o "-c listen_addresses=127.0.0.1 -c port=$PORT -c unix_socket_directories=$PGDATA" start >&2
fi

pg() { PGOPTIONS="-c client_min_messages=warning" as_pg "$PSQL" -X -q -v ON_ERROR_STOP=1 -h "$PGDATA" -p "$PORT" "$@"; }
pg -U postgres -d postgres -v pw="$PASSWORD" >&2 <<'EOF'
SELECT 'CREATE ROLE extrdb' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'extrdb') \gexec
ALTER ROLE extrdb LOGIN PASSWORD :'pw';
DROP DATABASE IF EXISTS extrdb WITH (FORCE);
CREATE DATABASE extrdb OWNER extrdb ENCODING 'UTF8' TEMPLATE template0;
EOF
pg -U extrdb -d extrdb < "$SQL" >&2
log "loaded $SQL"

echo "EXTRDB_URL=jdbc:postgresql://127.0.0.1:$PORT/extrdb"
echo "EXTRDB_USER=extrdb"
echo "EXTRDB_PASSWORD=$PASSWORD"
