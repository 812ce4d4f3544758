#!/usr/bin/env bash
# Run by Maven before compiling. The dependency plugin has copied the AARs to target/aars; their
# classes go to target/classes, their resources are linked with the app's by Debian's aapt into
# target/resources.ap_ (read by Robolectric), and the R classes of their packages are compiled.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes
res=() pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'
    done
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
done
# Debian's aapt takes neither <id name="..."/> nor android:lStar (API 31, newer than its framework).
sed -i 's/<id name=/<item type="id" name=/' $t/aar/lifecycle-runtime-*/res/values/values.xml
sed -i '/"android:lStar"/d' $t/aar/core-1.*/res/values/values.xml
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_ -m -J $t/gen
# The app keeps its own src/main/java/ru/quarito/player/R.java.
rm $t/gen/ru/quarito/player/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
