/*
 * Encodes records into lists for saving, with the branch picked by kind. Kind 0 writes a
 * LabeledPoint as its label and its encoded point. Kind 1 writes a ParagraphRecord as a nine-item
 * list. Any other kind passes both arguments to ConcurrentWeakMap.c.
 */
package app.codec;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.debug.internal.ConcurrentWeakMap;

import saveable.CodecContext;

import text.Count;
import text.Depth;
import text.Index;
import text.Offset;
import text.TimeRange;
import text.Weight;

import units.InstantValue;

public final class RecordMapper implements Function2 {
  public final int kind;

  public RecordMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    CodecContext context;
    switch (this.kind) {
      case 0 -> {
        context = (CodecContext) p1;
        LabeledPoint point = (LabeledPoint) p2;
        // The label is stored as it is, while a null point is saved as false.
        return kotlin.collections.E_2.f(
                new Object[]{
                        point.label,
                        Codecs.encodeNonNull(
                                point.point,
                                Codecs.pointCodec,
                                context
                        )
                }
        );
      }

      case 1 -> {
        context = (CodecContext) p1;
        ParagraphRecord record = (ParagraphRecord) p2;
        TimeRange defaultRange = TimeRange.DEFAULT;
        Weight defaultWeight = Weight.DEFAULT;
        // Positions are 0 Index, 1 Count, 2 instant, 3 range, 4 decoration, 5 weight, 6 Offset, 7
        // Depth and 8 options. Index, Count and Depth are wrapped but not encoded; the rest go
        // through codecs, so a null range, decoration, weight or options becomes false. The range
        // goes through cornerCodec, whose encoder saves a TimeRange as a nested list of start and
        // end, each passed through instantCodec.
        return kotlin.collections.E_2.f(
                new Object[]{
                        new Index(record.index),
                        new Count(record.count),
                        Codecs.encodeNonNull(
                                new InstantValue(record.instant),
                                Codecs.instantCodec,
                                context
                        ),
                        Codecs.encodeNonNull(
                                record.range,
                                Codecs.cornerCodec,
                                context
                        ),
                        Codecs.encodeNonNull(
                                record.decoration,
                                TextUnits.decorationCodec,
                                context
                        ),
                        Codecs.encodeNonNull(
                                record.weight,
                                Codecs.weightCodec,
                                context
                        ),
                        Codecs.encodeNonNull(
                                new Offset(record.offset),
                                TextUnits.offsetCodec,
                                context
                        ),
                        new Depth(record.depth),
                        Codecs.encodeNonNull(
                                record.options,
                                TextUnits.optionsCodec,
                                context
                        )
                }
        );
      }

      default -> {
        return ConcurrentWeakMap.c(p1, p2);
      }
    }
  }
}
