#!/usr/bin/env bash
# Builds the Paper API stand-in and the plug-in, then starts the stand-in server (not the real
# Paper server) in run/, with the plug-in jar in run/plugins/. Console lines come from standard
# input: see README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -f stubs/pom.xml install </dev/null >&2
mvn -q -B package -DskipTests </dev/null >&2
mkdir -p run/plugins
cp target/woodycut-1.4.0.jar run/plugins/
cd run
exec java -jar ../stubs/target/paper-api-standin-1.0-server.jar
