#!/bin/bash
# Run by Maven at generate-sources: unpacks each AAR dependency, puts its classes on the class
# paths (test-only AARs on the test one) and makes R and the resources apk with Debian's aapt.
# Usage: android-res.sh <framework-res.apk>
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res='' pkgs=''
for f in $T/aars/all/*.aar; do
  n=$(basename $f .aar); d=$T/aar/$n
  rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
  if [ -f $T/aars/main/$n.aar ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out; fi
  done
  if [ -f $T/aars/main/$n.aar ]; then
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets -I "$1" -F $T/iyc.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zenvemex.iyc\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/iyc.ap_" > $T/test-classes/com/android/tools/test_config.properties
