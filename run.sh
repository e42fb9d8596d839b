#!/usr/bin/env bash
# Starts the jukebox in MicroEmulator's window at 240x320 (needs a display; see README).
set -e
cd "$(dirname "$0")"
[ -f target/SellaNia.jar ] || mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emu.cp >/dev/null
exec java -cp "$(cat target/emu.cp)" org.microemu.app.Main --resizableDevice 240 320 \
  --appclasspath target/SellaNia.jar --propertiesjad SellaNia.jad SellaNia.cMIDlet
