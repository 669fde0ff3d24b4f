#!/bin/sh
# Notify from the console host against the stub server: starts stubs/server on 127.0.0.1:8770
# (setting.json's urls), plays examples/notify.txt, then startListen2 with the sid it printed and
# startListen3 with the code of user demo. Each time a listen succeeds, it queues a message for
# that session through the sender endpoint. The server's request log (headers included) ends up
# in target/stub-server.log.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile
java stubs/server/StubServer.java 8770 stubs/server/data > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 2

# play <script> <log>: runs the console host, queuing a message for each listen that succeeds
play() {
  mvn -q exec:exec@console -Dscript="$1" > "$2" 2>&1 &
  console=$!
  tail -n +1 -f --pid=$console "$2" | grep -v WARN &
  sent=0
  while kill -0 $console 2>/dev/null; do
    for sid in $(sed -n 's/^Notify\.startListen[23]\{0,1\} OK "\(.*\)"$/\1/p' "$2" | tail -n +$((sent + 1))); do
      sent=$((sent + 1))
      curl -s -o /dev/null -d "sid=$sid" --data-urlencode \
        'message={"title":"Hello","message":"queued by notify.sh","isPush":true}' \
        http://127.0.0.1:8770/push/SendMessage
    done
    sleep 1
  done
  sleep 1
}

play examples/notify.txt target/notify-1.log
sid=$(sed -n 's/^Notify\.startListen OK "\(.*\)"$/\1/p' target/notify-1.log)
cat > target/notify-2.txt <<SCRIPT
Notify.startListen2 ["console", "$sid", false, "hunterbtt", "1.0.0"]
wait 8000
Notify.startListen3 ["console", "wx-demo", "zh", false, "hunterbtt", "1.0.0"]
wait 8000
Notify.stopListen []
SCRIPT
play target/notify-2.txt target/notify-2.log
