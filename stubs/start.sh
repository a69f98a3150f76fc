#!/bin/sh
# Starts both stand-in servers on 127.0.0.1 (Sift on 8740, video on 8741) in the background.
cd "$(dirname "$0")"
python3 sift_server.py 8740 > /tmp/sift-stub.log 2>&1 &
python3 video_server.py 8741 > /tmp/sift-video-stub.log 2>&1 &
for i in 1 2 3 4 5 6 7 8 9 10; do
  curl -sf http://127.0.0.1:8740/api/health > /dev/null && curl -sf http://127.0.0.1:8741/video/api/health > /dev/null && exit 0
  sleep 0.5
done
echo "stub servers did not start" >&2; exit 1
