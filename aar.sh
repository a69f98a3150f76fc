#!/bin/sh
# Build step (called by Maven in generate-sources): puts each AAR's classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into target/sift-res.apk, and writes
# the libraries' R classes to target/generated-sources/r. The app's own R.java stays as given.
set -e
T=target
rm -rf $T/aar/res $T/generated-sources/r
mkdir -p $T/classes $T/aar/res $T/generated-sources/r
packages=""
for a in $T/aar/*.aar; do
  rm -f $T/aar/x/classes.jar
  if unzip -qo "$a" classes.jar -d $T/aar/x 2>/dev/null; then unzip -qo $T/aar/x/classes.jar -d $T/classes; fi
  p=$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  if unzip -l "$a" | grep -q " res/"; then unzip -qo "$a" 'res/*' -d $T/aar/res/$p; fi
  if [ -n "$(unzip -p "$a" R.txt 2>/dev/null)" ]; then packages="$packages:$p"; fi
done
# Debian's aapt reads <id> only as <item type="id">, and knows no attributes newer than its
# framework, such as android:lStar.
find $T/aar/res -name '*.xml' -path '*values*' | xargs sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d'
S=""
for d in $T/aar/res/*/res; do S="$S -S $d"; done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/sift-res.apk
rm -f $T/generated-sources/r/com/altavel/sift/R.java
