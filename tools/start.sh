#!/usr/bin/env bash
# The start: builds the SDK, starts the stand-in verification server and runs the example host
# under Robolectric for a workflow of stubs/workflows.json (or a session token), printing what happens.
#   bash tools/start.sh WORKFLOW_ID [VENDOR_DATA]      e.g. bash tools/start.sh wf-kyc-multi
#   TOKEN=... bash tools/start.sh                       start with an existing session token
#   WIDGET=wt-acme bash tools/start.sh                  present a wallet-ownership widget instead
#   TRANSACTION_TOKEN=txt-acme bash tools/start.sh      submit a transaction that needs a wallet proof
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/prep.py
args=(-Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false -Dworkflow="${1:-wf-kyc-multi}")
[ -n "${2:-}" ] && args+=(-DvendorData="$2")
[ -n "${TOKEN:-}" ] && args+=(-Dtoken="$TOKEN")
[ -n "${WIDGET:-}" ] && args+=(-Dwidget="$WIDGET")
[ -n "${TRANSACTION_TOKEN:-}" ] && args+=(-DtransactionToken="$TRANSACTION_TOKEN")
[ -n "${SECONDS_TO_RUN:-}" ] && args+=(-Dseconds="$SECONDS_TO_RUN")
mvn -B -q ${MAVEN_REPO:+-Dmaven.repo.local=$MAVEN_REPO} test "${args[@]}" | sed 's/\x1b\[[0-9;]*m//g' | grep -E '^\[(example|host|screen)\]'
