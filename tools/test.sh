#!/usr/bin/env bash
# The README's test command: sets up the relay destination's test host (tools/testnet.sh, as
# root), runs Maven's build and tests with any arguments given, and removes the test host after.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/testnet.sh up
trap 'bash tools/testnet.sh down' EXIT
mvn -B "$@" test
