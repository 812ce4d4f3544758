#!/usr/bin/env bash
# The README's start command: makes sample MP3s, starts the stand-in from stubs/ on them, runs the
# start (src/test/java/ru/quarito/player/PlaybackStart.java) against it on air and then off air,
# and stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
data=$(mktemp -d)
# One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz) of 417 bytes, repeated.
mp3() { for ((i = 0; i < $2; i++)); do printf '\xff\xfb\x90\x00'; head -c 413 /dev/zero; done > "$1"; }
mkdir "$data/offline"
mp3 "$data/live.mp3" 300
mp3 "$data/offline/20261201-120000.mp3" 300
mp3 "$data/offline/20261201-130000.mp3" 300
java stubs/RadioStub.java "$port" "$data" &
stub=$!
trap 'kill $stub; rm -rf "$data"' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
base=http://127.0.0.1:$port
run() {
    mvn -B -q test -Dtest=PlaybackStart -Dru.quarito.player.live=$base/listen/live/radio.mp3 \
        -Dru.quarito.player.offline=$base -Dru.quarito.player.rating=$base/api/rating "$@"
}
echo "== on air"
run "$@"
rm "$data/live.mp3"
echo "== off air"
run "$@"
