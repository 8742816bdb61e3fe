#!/usr/bin/env bash
# The relay destination's test host: network namespace dawud-dest joined to this machine by a veth
# pair in the documentation range (198.51.100.1 here, 198.51.100.2 there), running the TCP echo
# server of stubs/EchoServer.java on port 7. "up" removes any leftover first; "down" removes it.
set -uo pipefail
cd "$(dirname "$0")/.."
ns=dawud-dest
down() {
  [ -f target/echo.pid ] && kill "$(cat target/echo.pid)" 2>/dev/null
  rm -f target/echo.pid
  ip netns del "$ns" 2>/dev/null
  ip link del dawud-h 2>/dev/null
  return 0
}
down
[ "${1:-}" = up ] || exit 0
set -e
mkdir -p target
ip netns add "$ns"
ip link add dawud-h type veth peer name dawud-d
ip link set dawud-d netns "$ns"
ip addr add 198.51.100.1/24 dev dawud-h
ip link set dawud-h up
ip -n "$ns" addr add 198.51.100.2/24 dev dawud-d
ip -n "$ns" link set dawud-d up
ip -n "$ns" link set lo up
ip netns exec "$ns" java stubs/EchoServer.java 7 > target/echo.log 2>&1 &
echo $! > target/echo.pid
for _ in $(seq 50); do grep -q listening target/echo.log && exit 0; sleep 0.2; done
echo "testnet: the echo server did not start" >&2
cat target/echo.log >&2
exit 1
