#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, test-only ones into
# target/test-classes), runs aapt v1 over the app's and the AARs' resources, and writes the R sources,
# target/resources.ap_ and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
B=$PWD T=$PWD/target
rm -rf $T/aar-res $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r
S=() P=()
for a in $T/aar/*.aar
do
	n=$(basename $a .aar) x=$T/aar-x/$n c=$T/classes
	case $n in monitor-*|espresso-idling-resource-*) c=$T/test-classes;; esac
	unzip -qo $a -d $x
	[ -f $x/classes.jar ] && unzip -qqo $x/classes.jar -d $c -x 'META-INF/*'
	if [ -n "$(ls -A $x/res 2>/dev/null)" ]
	then
		cp -r $x/res $T/aar-res/$n
		S+=(-S $T/aar-res/$n)
		P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml))
	fi
done
find $T/aar-res -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $T/aar-res -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
	--extra-packages $(IFS=:; echo "${P[*]}") -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=me.dravino.adsbradar\n' \
	$B/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
