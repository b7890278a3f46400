#!/bin/bash
# Unpacks the androidx AARs that the pom copied to target/aar: their classes go to target/classes,
# their resources and the app's own are compiled by Debian's aapt into R (target/gen) and target/app.ap_.
set -e
cd "$(dirname "$0")/target"
res=
for aar in aar/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" classes
    (cd "$dir" && jar xf ../"$(basename "$aar")")
    (cd classes && jar xf ../"$dir"/classes.jar && rm -rf META-INF)
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then res="$res -S $dir/res"; fi
done
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core
