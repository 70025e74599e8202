/*
 * A final DeclarationBase subclass that adds no behaviour, passing every constructor argument
 * unchanged to the base.
 */
package app.network;

import descriptors.FormatSettings;

public final class ScopedDescriptor extends declarations.DeclarationBase {
    public ScopedDescriptor(descriptors.ClassDesc classDesc, descriptors.DeclarationOwner owner, annotations.AnnotationSet annotationSet, boolean flag, descriptors.DescriptorKind descriptorKind, FormatSettings formatSettings) {
        super(classDesc, owner, annotationSet, flag, descriptorKind, formatSettings);
    }
}
