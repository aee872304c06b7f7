#!/bin/sh
# Called by the pom: unpacks the AARs, then builds target/res.apk and R with Debian's aapt.
set -e
packages=""
res=""
for aar in target/dependency/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
    if [ -d "$dir/res" ]; then
        for values in "$dir"/res/values*/*.xml; do
            [ -f "$values" ] && sed -i -e 's/<id /<item type="id" /g' -e 's/"android:lStar"/"android_lStar" format="float"/g' "$values"
        done
        res="$res -S $dir/res"
    fi
done
rm -rf target/r
mkdir -p target/r target/classes
aapt package -f -m -J target/r -M src/main/AndroidManifest.xml -S src/main/res $res --auto-add-overlay \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
