#!/bin/bash
# Links the app's resources with the libraries' (unpacked by build/libraries) using Debian's aapt v1 into
# target/app.ap_ (read by Robolectric) and writes R.java for the app and for each library that has resources.
# Test-only AARs (androidx.test) go into target/test-classes.
set -e
T=target
L=build/libraries/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/test-classes $T/generated-sources/r $T/assets $T/rtxt $T/aar-ids/values
for aar in $T/aar-test/*.aar; do
  [ -e "$aar" ] && unzip -qo -p $aar classes.jar > $T/t.jar && unzip -qo $T/t.jar -d $T/test-classes -x 'META-INF/MANIFEST.MF'
done
rm -rf $T/assets/*
for x in $L/aar-x/*; do [ -d $x/assets ] && cp -r $x/assets/. $T/assets/; done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
# ids that the libraries' layouts name with @id/ before any @+id/
{ echo '<resources>'; grep -rhoE '@id/[A-Za-z0-9_]+' $L/aar-x/*/res/layout* | sort -u | sed -E 's|@id/(.*)|<item type="id" name="\1"/>|'; echo '</resources>'; } > $T/aar-ids/values/ids.xml
RES="-S $T/aar-ids"
for x in $L/aar-x/*; do [ -d $x/res ] && RES="$RES -S $x/res"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -A $T/assets -J $T/generated-sources/r --output-text-symbols $T/rtxt -F $T/app.ap_ 2>&1 | grep -v 'libpng warning' || true
[ -s $T/app.ap_ ] && [ $T/app.ap_ -nt src/main/AndroidManifest.xml ]
# One R class per library package, holding the merged values of the symbols the library names.
for x in $L/aar-x/*; do
  [ -s $x/R.txt ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)
  d=$T/generated-sources/r/${pkg//.//}; mkdir -p $d
  awk -v pkg=$pkg 'NR==FNR { want[$2" "$3]=1; next }
    want[$2" "$3] { t=$2; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); n=$3
      if ($1=="int[]") line[t]=line[t] "    public static int[] " n " = " v ";\n"
      else line[t]=line[t] "    public static int " n " = " v ";\n" }
    END { printf "package %s;\npublic final class R {\n", pkg
      for (t in line) printf "  public static final class %s {\n%s  }\n", t, line[t]
      print "}" }' $x/R.txt $T/rtxt/R.txt > $d/R.java
done
