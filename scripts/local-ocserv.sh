#!/usr/bin/env bash
# Starts (or stops) a local OpenConnect server, Debian's ocserv, for the run command and the tests:
# 127.0.0.1, port $OCSERV_PORT (default 4443), a fresh self-signed certificate, plain password auth
# with user "test" / password "test123", two select-groups, IPv4 and IPv6 pools, a split-include
# route, an excluded route, DNS, a default domain and occtl. Needs root and /dev/net/tun.
# Usage: scripts/local-ocserv.sh start|stop   (start prints the certificate's pin and keeps it in
# target/ocserv/pin, where the tests read it)
set -euo pipefail
dir="$(cd "$(dirname "$0")/.." && pwd)/target/ocserv"
port="${OCSERV_PORT:-4443}"

if [ "${1:-start}" = stop ]; then
    pid="$(cat "$dir/ocserv.pid" 2>/dev/null || true)"
    if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    fi
    rm -f "$dir/ocserv.pid"
    exit 0
fi

"$0" stop
mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=localhost" \
    -keyout "$dir/server-key.pem" -out "$dir/server-cert.pem" 2>/dev/null
printf 'test:group-a,group-b:%s\n' "$(openssl passwd -6 test123)" > "$dir/passwd"
cat > "$dir/ocserv.conf" <<CONF
auth = "plain[passwd=$dir/passwd]"
listen-host = 127.0.0.1
tcp-port = $port
udp-port = $port
run-as-user = nobody
run-as-group = nogroup
socket-file = $dir/ocserv.sock
occtl-socket-file = $dir/occtl.sock
use-occtl = true
pid-file = $dir/ocserv.pid
server-cert = $dir/server-cert.pem
server-key = $dir/server-key.pem
isolate-workers = false
max-clients = 16
max-same-clients = 0
max-ban-score = 0
keepalive = 300
dpd = 60
mobile-dpd = 300
try-mtu-discovery = false
auth-timeout = 240
cookie-timeout = 300
deny-roaming = false
predictable-ips = true
device = vpns
select-group = group-a
select-group = group-b
ipv4-network = 192.0.2.0/24
ipv6-network = 2001:db8:1::/48
dns = 192.0.2.53
default-domain = vpn.example
route = 198.51.100.0/24
no-route = 203.0.113.0/24
CONF
ocserv -c "$dir/ocserv.conf"
for _ in $(seq 50); do
    [ -s "$dir/ocserv.pid" ] && break
    sleep 0.1
done
printf 'pin-sha256:%s\n' "$(openssl x509 -in "$dir/server-cert.pem" -pubkey -noout \
    | openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | base64)" | tee "$dir/pin"
