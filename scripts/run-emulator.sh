#!/usr/bin/env bash
# Starts the game from its jad in MicroEmulator's window at 320x240.
# Without a display it installs Xvfb (Debian) if missing, runs the window on a virtual screen
# (DISPLAY=:99 by default) and presses Start in MicroEmulator's launcher.
# Usage: scripts/run-emulator.sh [path/to/game.jad]
set -euo pipefail
cd "$(dirname "$0")/.."
JAD=${1:-target/game-1.0.0.jad}
[ -f "$JAD" ] || mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/emulator.cp >/dev/null
CP=$(cat target/emulator.cp)
if [ -z "${DISPLAY:-}" ]; then
	if ! command -v Xvfb >/dev/null || ! command -v xdotool >/dev/null; then
		apt-get update -q && apt-get install -y -q xvfb xdotool
	fi
	export DISPLAY=${XVFB_DISPLAY:-:99}
	Xvfb "$DISPLAY" -screen 0 640x480x24 >/dev/null 2>&1 &
	XVFB=$!
	trap 'kill $XVFB' EXIT
	sleep 2
	java -cp "$CP" org.microemu.app.Main --resizableDevice 320 240 "$JAD" &
	EMU=$!
	# The launcher lists the suite's MIDlet; its right soft key (F2) starts it.
	until xdotool search --name MicroEmulator >/dev/null 2>&1; do sleep 1; done
	sleep 3
	xdotool mousemove 160 150 key F2
	echo "MicroEmulator runs on $DISPLAY (screenshot: DISPLAY=$DISPLAY import -window root shot.png)"
	wait $EMU
else
	exec java -cp "$CP" org.microemu.app.Main --resizableDevice 320 240 "$JAD"
fi
