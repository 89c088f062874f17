#!/bin/bash
# Unpacks each AAR of target/aar: its classes (and libs/*.jar) into target/classes, everything else into
# target/aar-x/<name> for aapt, with the aapt2-era syntax that aapt v1 refuses rewritten.
set -e
T=target
mkdir -p $T/classes $T/aar-x
for aar in $T/aar/*.aar; do
  x=$T/aar-x/$(basename $aar .aar)
  [ -d $x ] && continue
  mkdir -p $x && unzip -qo $aar -d $x
  for j in $x/classes.jar $x/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
  if [ -d $x/res/values ]; then
    sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; s|<attr format="[^"]*" name="android:([^"]*)"|<attr name="android:\1"|g; s|<attr name="android:([^"]*)" format="[^"]*"|<attr name="android:\1"|g' $x/res/values/*.xml
  fi
done
# Kotlin 1.7 cannot read this library's (empty) module file
rm -f $T/classes/META-INF/annotation-experimental_release.kotlin_module
