#!/usr/bin/env bash
# Makes the sample key sets with the JDK's keytool (RSA 2048, SHA256withRSA, 3650 days):
#   keys/alice.p12 (alice123), keys/bob.p12 (bob123): aliases auth (digitalSignature) and nr
#   (nonRepudiation), same subject; capi/store.p12 (capi123): aliases carol and dave, the store
#   behind the CAPI stand-in (capi/capi.properties); keys/CBT.krg, the keyring file that lists
#   alice.p12 and bob.p12 (the form KeyRingReader reads). Removes and recreates these files.
set -euo pipefail
cd "$(dirname "$0")"

key() {  # key FILE PASSWORD ALIAS DNAME KEYUSAGE
    keytool -genkeypair -noprompt -storetype PKCS12 -keystore "$1" -storepass "$2" -keypass "$2" \
        -alias "$3" -dname "$4" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
        -ext "KeyUsage:critical=$5"
}

mkdir -p keys capi
rm -f keys/alice.p12 keys/bob.p12 keys/CBT.krg capi/store.p12

key keys/alice.p12 alice123 auth "CN=Alice Example, O=Example Bank, C=SE" digitalSignature
key keys/alice.p12 alice123 nr "CN=Alice Example, O=Example Bank, C=SE" nonRepudiation
key keys/bob.p12 bob123 auth "CN=Bob Example, O=Example Bank, C=SE" digitalSignature
key keys/bob.p12 bob123 nr "CN=Bob Example, O=Example Bank, C=SE" nonRepudiation
key capi/store.p12 capi123 carol "CN=Carol Example, O=Example Bank, C=SE" digitalSignature,nonRepudiation
key capi/store.p12 capi123 dave "CN=Dave Example, O=Other Issuer, C=SE" digitalSignature,nonRepudiation

cert() {  # cert FILE PASSWORD ALIAS: the DER certificate
    keytool -exportcert -storetype PKCS12 -keystore "$1" -storepass "$2" -alias "$3"
}
request() {  # request FILE PASSWORD ALIAS: the token request of the key
    local d
    d=$(cert "$1" "$2" "$3" | openssl sha1 -binary | base64 | sed 's/+/%2B/g; s|/|%2F|g; s/=/%3D/g')
    echo "pkcs12:DIGEST=$d&FILE_PATH=$(basename "$1")&FRIENDLY_NAME=$3"
}
entry() {  # entry INDEX FILE PASSWORD NAME
    echo "entry.$1.name=$4"
    echo "entry.$1.userid=$4"
    echo "entry.$1.file=$(basename "$2")"
    echo "entry.$1.hardware=false"
    echo "entry.$1.password=true"
    echo "entry.$1.cert=$(cert "$2" "$3" auth | base64 -w0)"
    echo "entry.$1.keysets=AUTH,NR"
    echo "entry.$1.keyset.AUTH=$(request "$2" "$3" auth)"
    echo "entry.$1.keyset.NR=$(request "$2" "$3" nr)"
}
{
    echo "#CBT keyring"
    entry 0 keys/alice.p12 alice123 "Alice Example"
    entry 1 keys/bob.p12 bob123 "Bob Example"
} > keys/CBT.krg

echo "made keys/alice.p12 keys/bob.p12 keys/CBT.krg capi/store.p12"
