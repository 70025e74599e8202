/*
 * Four shared X0.i_2 instances built once at class load, each from false, its own int and a lambda
 * singleton such as PreviewLambda.instance.
 */
package app.state;

public abstract class ComposeKeys {
    public static final X0.i_2 keyOne = new X0.i_2(false, -2051024239, PreviewLambda.instance);
    public static final X0.i_2 keyTwo = new X0.i_2(false, -1504631598, SliderPreviewLambda.instance);
    public static final X0.i_2 keyThree = new X0.i_2(false, -1606254735, ToggleLambda.instance);
    public static final X0.i_2 keyFour = new X0.i_2(false, 261826858, DisconnectButtonLambda.instance);
}
