#!/bin/bash
# Stand-in setup for the fines/photo servers, used by tests and the start command.
# Usage: setup.sh OUTDIR  -> OUTDIR/hosts, server.crt, server.key, truststore.jks (password changeit).
# Idempotent: files already present are kept (a certificate without both host names is made anew).
set -euo pipefail
trap 'echo "setup.sh: command failed at line $LINENO" >&2' ERR
out="${1:?usage: setup.sh OUTDIR}"
mkdir -p "$out"
[ -f "$out/hosts" ] || echo "127.0.0.1 service.example www.gibdd.ru" > "$out/hosts"
if [ ! -f "$out/server.key" ] ||
   [[ "$(openssl x509 -in "$out/server.crt" -noout -text 2>/dev/null)" != *DNS:service.example* ]]; then
  rm -f "$out/truststore.jks"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.gibdd.ru" \
    -addext "subjectAltName=DNS:www.gibdd.ru,DNS:service.example" \
    -keyout "$out/server.key" -out "$out/server.crt" 2>/dev/null
fi
if [ ! -f "$out/truststore.jks" ]; then
  keytool -importcert -noprompt -alias stub -file "$out/server.crt" \
    -keystore "$out/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi
