#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the libraries that dependency:copy put in target/libs and
# target/classes-only, puts their classes in target/classes, and compiles the app's resources and
# the libraries' with Debian's aapt into target/app.ap_, the resource package Robolectric loads.
# The library R classes go to target/generated-sources/r; the app keeps its own R.java. Last, the
# update server stand-in (stubs/) makes its certificate and the trust store that the tests' JVM reads.
set -euo pipefail
t=target; r=$t/generated-sources/r
rm -rf $t/unpacked $r; mkdir -p $t/unpacked $t/classes $r $t/test-classes/com/android/tools
res=(); packages=()
for lib in $t/libs/* $t/classes-only/*; do
  case $lib in *.jar) unzip -qo "$lib" -d $t/classes; continue;; esac
  dir=$t/unpacked/$(basename "$lib" .aar); unzip -qo "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [[ $lib == $t/libs/* && -d $dir/res ]]; then
    # aapt v1 reads neither aapt2's short id form nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res"); packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
rm $r/com/welvivik/test/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.welvivik.test
END
python3 stubs/update_server.py
