#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-test-resources): a CA and a server certificate for the
# stand-ins' host names (stubs/hosts), made with the JDK's keytool into the folder given.
#   ca.p12      the trust store the tests' JVM is pointed at (javax.net.ssl.trustStore)
#   server.p12  the stand-ins' key and certificate chain (stubs.keystore)
set -euo pipefail
out=$1
pass=stubpass
names=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "dns:%s,", $i }' "$(dirname "$0")/../stubs/hosts")
rm -rf "$out" && mkdir -p "$out" && cd "$out"
kt() { keytool "$@" -storepass "$pass" -storetype PKCS12 2>/dev/null; }
kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=Stub CA" -ext bc:c -validity 3650 -keystore ca-key.p12
kt -exportcert -rfc -alias ca -keystore ca-key.p12 -file ca.pem
kt -importcert -noprompt -alias ca -file ca.pem -keystore ca.p12
kt -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=stubs" -validity 3650 -keystore server.p12
kt -certreq -alias server -keystore server.p12 -file server.csr
kt -gencert -rfc -alias ca -keystore ca-key.p12 -infile server.csr -outfile server.pem -validity 3650 -ext "SAN=${names%,}"
cat server.pem ca.pem > chain.pem
kt -importcert -noprompt -alias server -file chain.pem -keystore server.p12
