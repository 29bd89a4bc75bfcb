#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/standin/StandInServer.java) serving the app's fixed
# hosts api.drararen.com, drararen.com and backend.example:
#   build/with-standin.sh <command...>     e.g. build/with-standin.sh mvn -o test
# Makes once, in target/standin/: server.p12 (the server's key, a certificate for those names),
# trust.p12 (a trust store with that certificate, password changeit) and hosts (a hosts file mapping
# the names to the server's address); a JVM reaches the stand-in with
#   -Djdk.net.hosts.file=target/standin/hosts -Djavax.net.ssl.trustStore=target/standin/trust.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
# Starts the server on port 443 of 127.0.0.1 (or the next free 127.0.0.N when another copy's server
# already holds it; the hosts file names the address used), shows its log lines (requests) as they
# come, runs the command, stops the server and exits with the command's status.
# Environment: STANDIN_ADDR forces the bind address; extra server options in STANDIN_OPTS.
set -u
cd "$(dirname "$0")/.."
dir=target/standin
pass=changeit
mkdir -p "$dir"

if [ ! -f "$dir/server.p12" ] || [ ! -f "$dir/trust.p12" ]; then
    rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=drararen.com, O=Stand-in" \
        -ext "SAN=dns:api.drararen.com,dns:drararen.com,dns:backend.example" \
        -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1 &&
    keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass "$pass" \
        -file "$dir/server.crt" >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias standin -file "$dir/server.crt" \
        -storetype PKCS12 -keystore "$dir/trust.p12" -storepass "$pass" >/dev/null 2>&1 ||
        { echo "with-standin: keytool failed" >&2; exit 1; }
fi

listening() { (exec 3<>"/dev/tcp/$1/443") 2>/dev/null; }

# Pick the address and start the server under a lock, so copies started at once take different ones.
exec 9>/tmp/standin-bind.lock
flock 9
addr=${STANDIN_ADDR:-}
if [ -z "$addr" ]; then
    for n in $(seq 1 60); do
        if ! listening "127.0.0.$n"; then addr=127.0.0.$n; break; fi
    done
fi
[ -n "$addr" ] || { echo "with-standin: no free 127.0.0.N:443 address" >&2; exit 1; }
# localhost first, so reverse look-ups of 127.0.0.1 (MockWebServer's host name) still give localhost.
printf '127.0.0.1 localhost\n%s api.drararen.com drararen.com backend.example\n' "$addr" > "$dir/hosts"

log=$dir/server.log
: > "$log"
# shellcheck disable=SC2086
java stubs/standin/StandInServer.java --bind="$addr:443" --data=stubs/standin/data \
    --keystore="$dir/server.p12" --storepass="$pass" ${STANDIN_OPTS:-} > "$log" 2>&1 9>&- &
server=$!
tail -n +1 -f "$log" 9>&- &
tailer=$!
stop() { kill "$server" 2>/dev/null; wait "$server" 2>/dev/null; sleep 0.2; kill "$tailer" 2>/dev/null; }
trap stop EXIT
trap 'exit 130' INT TERM

for _ in $(seq 1 150); do
    listening "$addr" && break
    kill -0 "$server" 2>/dev/null || { echo "with-standin: server did not start (see $log)" >&2; exit 1; }
    sleep 0.2
done
listening "$addr" || { echo "with-standin: server not listening on $addr:443" >&2; exit 1; }
flock -u 9
exec 9>&-

"$@"
status=$?
exit $status
