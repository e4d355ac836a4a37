#!/usr/bin/env bash
# Fa el que faria el connector d'Android del Gradle: posa les classes dels AAR al class path,
# enllaça els recursos (els dels AAR, els de Capacitor i els de l'app) amb l'aapt2 de Debian,
# genera l'R de cada biblioteca i diu a Robolectric on és tot (test_config.properties).
# Maven el crida a la fase generate-sources, després de copiar els AAR a target/aar.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-c" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/res-c" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# Capacitor no porta el paquet al manifest: el seu espai de noms és com.getcapacitor.android.
paquets=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  nom=$(basename "$aar" .aar)
  d=$T/aar-x/$nom
  unzip -qo "$aar" -d "$d"
  # El que porta Robolectric (monitor, espresso) només va a les proves.
  case $nom in monitor-*|espresso-*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x "META-INF/*" 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # El framework de Debian és l'API 29 i no té android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i '/name="android:lStar"/d; s/ android:lStar="[^"]*"//g' {} +
    aapt2 compile --dir "$d/res" -o "$T/res-c/$nom.zip"
  fi
  if [ -s "$d/R.txt" ]; then
    paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/res-c/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/res-c/app.zip"
cp -r "$CAP"/assets/. src/main/assets/. "$T/assets/"

# Les biblioteques primer i l'app al final, que les sobreposa.
capes=()
for z in "$T"/res-c/*.zip; do [ "$z" = "$T/res-c/app.zip" ] || capes+=(-R "$z"); done
aapt2 link -o "$T/musica.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --warn-manifest-validation --non-final-ids -A "$T/assets" --java "$T/generated-sources/r" \
  --extra-packages "$paquets" "${capes[@]}" -R "$T/res-c/app.zip"
# L'R de l'app és el del codi (R.java); public.xml n'hi fixa els ids.
rm -f "$T/generated-sources/r/cat/xoriguer/musica/R.java"
# L'androidx.core compilat llegeix ColorStateListItem_android_lStar: el mateix índex que lStar.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
  's/^(\s*)public static int ColorStateListItem_lStar=(\d+);/$&\n$1public static int ColorStateListItem_android_lStar=$2;/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/musica.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=cat.xoriguer.musica
PROPS
