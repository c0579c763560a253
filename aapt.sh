#!/bin/sh
# Unpacks the AndroidX .aar dependencies and runs Debian's aapt to make R and the resource package.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=""
PKGS=""
for f in $T/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    d=$T/aar/$n
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        (cd "$d" && jar xf "../../../$f")
    fi
    if [ -f "$d/classes.jar" ]; then
        (cd $T/classes && jar xf "../../$d/classes.jar")
    fi
    if [ -d "$d/res" ]; then
        RES="$RES -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        PKGS="${PKGS:+$PKGS:}$p"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
    -A src/main/assets -0 "" -J $T/generated-sources/r -F $T/resources.ap_
