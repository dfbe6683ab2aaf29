#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir, after
# maven-dependency-plugin copied the AARs to target/aar/<scope>/ (compile, runtime or test).
#  1. unzip each AAR; put its classes.jar (and libs/*.jar) on the class path by unzipping
#     them into target/classes (main) or target/test-classes (test)
#  2. aapt: R classes for the app and for every AAR package that has resources (compiled
#     into target/classes), plus target/resources.ap_, the binary resources and assets Robolectric loads
#     (see src/test/resources/com/android/tools/test_config.properties)
set -euo pipefail
shopt -s nullglob
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res (API 29)

mkdir -p $T/classes $T/test-classes $T/r-src
for a in $T/aar/*/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # aapt 1 does not know the aapt2 shorthand <id name="x"/>
    find "$d" -path '*/res/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  case $a in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
done

# packages of the AARs that have resources: their code reads <package>.R
pkgs=$(for d in $T/aar/*/*/; do
  if [ -s "$d/R.txt" ]; then grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2; fi
done | sort -u | paste -sd: -)
res=()   # app resources first: they win over the libraries'
for d in src/main/res $T/aar/*/*/res; do if [ -d "$d" ]; then res+=(-S "$d"); fi; done

# manifest for the tests = app manifest + ComponentActivity (what ui-test-manifest merges in,
# needed by createComposeRule()); Robolectric registers the activities of the apk's manifest
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml

# framework-res.apk is API 29, but androidx.core declares a styleable with android:lStar (API 31).
# A second include: a tiny "android" package holding just that attr under its real id
# (android.R.attr.lStar = 0x01010647), so R gets the same fields as with a newer SDK.
mkdir -p $T/android-shim/res/values
echo '<manifest package="android"/>' > $T/android-shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/android-shim/res/values/values.xml
aapt package -f -x -M $T/android-shim/AndroidManifest.xml -S $T/android-shim/res -F $T/android-shim.apk

# (aapt warns "entry count inconsistent" about the shim: harmless; its output goes to target/aapt.log)
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml \
  -I "$FRAMEWORK" -I $T/android-shim.apk "${res[@]}" -A src/main/assets \
  --extra-packages "$pkgs" -J $T/r-src -F $T/resources.ap_ > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
javac -nowarn -d $T/classes $(find $T/r-src -name '*.java')
