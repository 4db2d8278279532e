#!/bin/sh
# Does the Android build's part that Maven lacks: unpacks the AndroidX AARs' classes into target/classes,
# links the app's resources over theirs with Debian's aapt2 (ids pinned to R.java by stable-ids.txt),
# writes the libraries' R classes, and tells Robolectric where the linked resources and manifest lie.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/generated-sources/r
mkdir -p $T/aar $T/flat $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/lstar/res/values

# Debian's framework-res.apk is API 29; androidx.core uses android:lStar (API 31): give it at its real id.
cat > $T/lstar/res/values/public.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
aapt package -x -f -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

overlays=""
packages=""
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        overlays="$overlays -R $T/flat/$name.zip"
    fi
    if [ -s "$dir/R.txt" ]; then # its classes read an R of its own package
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages --extra-packages $package"
    fi
done

aapt2 compile --dir src/main/res -o $T/flat/app.zip
# --custom-package names a library package, so that no R is written for the app: R.java is committed.
aapt2 link -o $T/app.apk --manifest src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/lstar.apk \
    $overlays -R $T/flat/app.zip --auto-add-overlay --stable-ids src/main/stable-ids.txt \
    --java $T/generated-sources/r --custom-package androidx.appcompat $packages

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.torberio.store
PROPS
