#!/usr/bin/env bash
# Runs the country-codes plugin example: the plugin attached to the stand-in Flutter engine, each
# method of the `country_codes` channel called as Dart would, the replies printed.
#   bash tools/countrycodes.sh [LANGUAGE]      e.g. bash tools/countrycodes.sh ja
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/prep.py
mvn -B -q ${MAVEN_REPO:+-Dmaven.repo.local=$MAVEN_REPO} test -Dtest=RunCountryCodesExample \
  -Dsurefire.failIfNoSpecifiedTests=false -Dlanguage="${1:-fr}" | sed 's/\x1b\[[0-9;]*m//g' | grep -E '^\[countrycodes\]'
