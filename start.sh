#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in gateway server (stubs/GatewayStub.java) on 127.0.0.1:8080,
# where src/main/resources/config.j2me points, and runs the MIDlet in MicroEmulator's window
# (under Xvfb when no DISPLAY is set). The program's 退出 closes the emulator (--quit), and the
# stand-in stops when the emulator closes.
# Needs a JDK 17 and Maven; without a display, Xvfb (Debian package xvfb); for the Chinese text,
# a CJK font (fonts-wqy-zenhei).
set -euo pipefail
cd "$(dirname "$0")"
PORT=8080

mvn -q -DskipTests compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"

java stubs/GatewayStub.java "$PORT" stubs &
STUB=$!
trap 'kill "$STUB" 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  kill -0 "$STUB" 2>/dev/null || { echo "the stand-in server did not start" >&2; exit 1; }
  sleep 0.5
done

EMU=(java -cp "$CP" org.microemu.app.Main --appclassloader system
     com.wellebex.me.midlet.Parser --propertiesjad target/classes/hsml-browser.jad --quit)
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a -s "-screen 0 1024x768x24" "${EMU[@]}"
else
  "${EMU[@]}"
fi
