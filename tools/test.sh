#!/usr/bin/env bash
# Builds the SDK and runs all tests from a clean checkout: tools/prep.py, then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/prep.py
mvn -B ${MAVEN_REPO:+-Dmaven.repo.local=$MAVEN_REPO} "$@" test
