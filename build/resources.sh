#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the libraries that maven-dependency-plugin
# copied into target/libs, puts their classes into target/classes, and compiles src/main/res with
# their resources through Debian's aapt into target/resources.ap_, the package Robolectric reads,
# and the libraries' R classes (target/r). The project's own R stays src/main/java's, which
# src/main/res/values/public.xml matches.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/r $t/lstar
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools $t/assets $t/lstar/res/values

for jar in $t/libs/*.jar; do unzip -qo "$jar" -d $t/classes; done
for aar in $t/testlibs/*.aar; do unzip -p "$aar" classes.jar > $t/aar/test.jar; unzip -qo $t/aar/test.jar -d $t/test-classes; done

res=() packages=()
for aar in $t/libs/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        # What Debian's aapt doesn't take as the libraries write it.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.fragment's R is src/main/java's.
    if [ -s "$d/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done

# framework-res.apk (API 29) lacks android:lStar, which androidx.core declares.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I $fw -I $t/lstar.apk -J $t/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    2> >(grep -v -e '^ResourceType W' -e '^$' >&2 || true)
rm $t/r/com/example/maposition/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
EOF
