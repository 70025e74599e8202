/*
 * A single Function0 class that dispatches on kind. It either gets an executor from a factory,
 * finds the highest score in a scored list, or calls a credential controller helper.
 */
package app.util;

import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController;

import app.codec.ScoredEntry;
import app.codec.ScoredList;
import app.executor.ExecutorFactory;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ExecutorSupplier implements Function0 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The cast to Executor fails here if the factory returns something of another
                // type.
                return (Executor) ((ExecutorFactory) this.target).invoke();
            case 1: {
                // Highest score among the entries, or 0 when there are none.
                ArrayList entries = ((ScoredList) this.target).entries;
                Object best;
                if (entries.isEmpty()) {
                    best = null;
                } else {
                    // A linear scan that keeps the first entry holding the largest score. A later
                    // equal score does not replace it, because Float.compare must be below zero
                    // for a replacement.
                    best = entries.get(0);
                    float bestScore = ((ScoredEntry) best).source.score();
                    int lastIndex = CollectionsKt.getLastIndex(entries);
                    int index = 1;
                    // A list with a single entry skips the loop.
                    if (1 <= lastIndex) {
                        while (true) {
                            Object candidate = entries.get(index);
                            float score = ((ScoredEntry) candidate).source.score();
                            // Float.compare ranks NaN above every number, so a NaN score wins once
                            // it is reached and then stays.
                            if (Float.compare(bestScore, score) < 0) {
                                best = candidate;
                                bestScore = score;
                            }
                            if (index == lastIndex) {
                                break;
                            }
                            index++;
                        }
                    }
                }
                ScoredEntry entry = (ScoredEntry) best;
                // The score is read again from the winning entry. Example: scores 0.2, 0.9 and 0.5
                // return 0.9, and an empty list returns 0.0.
                return entry != null ? entry.source.score() : 0.0F;
            }
            default:
                return CreatePasswordCredentialController.$r8$lambda$0jRwbJBqQnMvA0jbhiCLiy9nLpI((CreatePasswordCredentialController) this.target);
        }
    }

    /**
     * The target's type must match kind, because invoke casts it.
     */
    public ExecutorSupplier(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
