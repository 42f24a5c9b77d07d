#!/usr/bin/env bash
# Opens the game in MicroEmulator's window against the game server stand-in on this machine,
# starting the stand-in first when nothing listens on its port. Run again for a second player.
# Build first with: mvn -B verify   (or mvn -B package -DskipTests)
set -eu
cd "$(dirname "$0")"
port=8070
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
  java -cp target/classes GameServerStub --port $port "$@" > target/server.log 2>&1 &
  sleep 1
fi
# A second window while the first is open is the second player, with a home folder of its own and
# so record stores of its own.
player=()
if pgrep -f "microemulator.jar.*BrickChallenge.jad" >/dev/null; then
  player=(-Duser.home=target/player2)
fi
exec java "${player[@]}" -jar target/microemulator.jar target/BrickChallenge.jad
