/*
 * Holds the shared codecs, each pairing an encoder function with a decoder function. Many function
 * classes take a kind number that picks the branch to run, so one class serves several codecs.
 * Encoders reach back into these fields through encodeNonNull, so codecs nest: fontCodec saves a
 * TaggedList's items through boxCodec, and boxCodec's encoder saves each list entry through
 * colorCodec.
 */
package app.codec;

import app.camera2.DispatchFunction;
import app.camera2.SwitchFunction;
import camera2.ValueFunction;

import format.FormatFunction;

import saveable.Codec;
import saveable.CodecContext;

import saver.FunctionCodec;

import util.Transform;

public abstract class Codecs {
  public static final FunctionCodec fontCodec = new FunctionCodec(new TupleMapper(0), new ValueFunction(1));
  public static final FunctionCodec boxCodec = new FunctionCodec(new TupleMapper(1), new MultiDecodeFunction(0));
  public static final FunctionCodec colorCodec = new FunctionCodec(new EncodeMapper(2), new DecodeFunction(2));
  public static final FunctionCodec strokeCodec = new FunctionCodec(new KeyFunction(0), new MessageDecodeFunction(0));
  public static final FunctionCodec brushCodec = new FunctionCodec(new FormatFunction(1), new InstanceDecodeFunction(1));
  /**
   * shadowCodec saves a LabeledPoint as its label followed by its point encoded with pointCodec,
   * while gradientCodec uses the other RecordMapper branch for a ParagraphRecord.
   */
  public static final FunctionCodec shadowCodec = new FunctionCodec(new RecordMapper(0), new FieldDecodeFunction(1));
  public static final FunctionCodec spacingCodec = new FunctionCodec(new SaverFunction(2), new ListDecodeFunction(1));
  public static final FunctionCodec gradientCodec = new FunctionCodec(new RecordMapper(1), new MultiDecodeFunction(1));
  public static final FunctionCodec markCodec = new FunctionCodec(new LocaleDispatch(1), new TextDecodeFunction(1));
  public static final FunctionCodec pointCodec = new FunctionCodec(new TextEncodeFunction(2), new SwitchFunction(3));
  public static final FunctionCodec durationCodec = new FunctionCodec(new EncodeMapper(0), new DecodeFunction(0));
  public static final FunctionCodec rangeCodec = new FunctionCodec(new SaverFunction(0), new Transform(1));
  /**
   * cornerCodec saves a TimeRange as its start and end, each one passed through instantCodec.
   */
  public static final FunctionCodec cornerCodec = new FunctionCodec(new ValueMapper(0), new FieldDecodeFunction(0));
  public static final FunctionCodec offsetCodec = new FunctionCodec(new FieldMapper(0), new ListDecodeFunction(0));
  /**
   * textCodec saves only the value held by a ValueHolder, with no surrounding list.
   */
  public static final FunctionCodec textCodec = new FunctionCodec(new ControllerDispatch(0), new DispatchFunction(3));
  public static final FunctionCodec lineCodec = new FunctionCodec(new TextEncodeFunction(0), new ValueFunction(2));
  public static final FunctionCodec styleCodec = new FunctionCodec(new EncodeMapper(1), new DecodeFunction(1));
  /**
   * timeCodec saves a ColorValue through OptionalLongMapper, so a raw value of 16 is saved as
   * false.
   */
  public static final CodecPair timeCodec = new CodecPair(OptionalLongMapper.instance, TimeMapper.INSTANCE);
  public static final CodecPair instantCodec = new CodecPair(new SaverFunction(1), new Transform(2));
  /**
   * zoneCodec saves a PackedSize as two floats, or as false for its marker value.
   */
  public static final CodecPair zoneCodec = new CodecPair(new ValueMapper(1), new InstanceDecodeFunction(0));
  public static final FunctionCodec alignCodec = new FunctionCodec(new AlignEncodeFunction(0), new AlignDecodeFunction(0));
  /**
   * localeCodec saves a locale as its language tag string.
   */
  public static final FunctionCodec localeCodec = new FunctionCodec(new LocaleDispatch(0), new TextDecodeFunction(0));
  public static final FunctionCodec weightCodec = new FunctionCodec(new TextEncodeFunction(1), new ValueFunction(3));

  // Null values and null results are saved as false.
  public static final Object encodeNonNull(Object value, Codec codec, CodecContext context) {
    // codec.encode runs only for non-null values, so encoders never receive null.
    if (value != null) {
      Object encoded = codec.encode(context, value);
      // A null encoding is also replaced by false, so every slot in the lists the encoders build
      // holds a value.
      if (encoded != null) {
        return encoded;
      }
    }

    return false;
  }
}
