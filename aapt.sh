#!/bin/sh
# Unpacks the AARs that Maven copied, fixes what Debian's aapt 1 can't read, and links the app's
# resources with theirs: R.java for the app and every AAR package, and the resource APK Robolectric loads.
set -e
T=$1; B=$2
mkdir -p $T/aar $T/generated-sources/r
pk=""; res=""
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename $f .aar)
  if [ ! -d $d ]; then
    unzip -qo $f -d $d
    if [ -d $d/res ]; then
      find $d/res -name 'values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  fi
  [ -d $d/res ] && res="$res -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
assets=""; [ -d $B/src/main/assets ] && assets="-A $B/src/main/assets"
aapt package -f -m --auto-add-overlay $assets -J $T/generated-sources/r -M $B/src/main/AndroidManifest.xml \
  -S $B/src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages ${pk#:}
