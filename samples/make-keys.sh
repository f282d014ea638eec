#!/usr/bin/env bash
# Makes the sample key sets with the JDK's keytool (RSA 2048, SHA256withRSA, 3650 days):
#   keys/alice.p12 (alice123), keys/bob.p12 (bob123): aliases auth (digitalSignature) and nr
#   (nonRepudiation), same subject; capi/store.p12 (capi123): aliases carol and dave, the store
#   behind the CAPI stand-in (capi/capi.properties). Removes and recreates these files.
set -euo pipefail
cd "$(dirname "$0")"

key() {  # key FILE PASSWORD ALIAS DNAME KEYUSAGE
    keytool -genkeypair -noprompt -storetype PKCS12 -keystore "$1" -storepass "$2" -keypass "$2" \
        -alias "$3" -dname "$4" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
        -ext "KeyUsage:critical=$5"
}

mkdir -p keys capi
rm -f keys/alice.p12 keys/bob.p12 capi/store.p12

key keys/alice.p12 alice123 auth "CN=Alice Example, O=Example Bank, C=SE" digitalSignature
key keys/alice.p12 alice123 nr "CN=Alice Example, O=Example Bank, C=SE" nonRepudiation
key keys/bob.p12 bob123 auth "CN=Bob Example, O=Example Bank, C=SE" digitalSignature
key keys/bob.p12 bob123 nr "CN=Bob Example, O=Example Bank, C=SE" nonRepudiation
key capi/store.p12 capi123 carol "CN=Carol Example, O=Example Bank, C=SE" digitalSignature,nonRepudiation
key capi/store.p12 capi123 dave "CN=Dave Example, O=Other Issuer, C=SE" digitalSignature,nonRepudiation

echo "made keys/alice.p12 keys/bob.p12 capi/store.p12"
