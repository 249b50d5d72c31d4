// Stand-in for the Halo host: the theme engine's head processing, which lets every
// TemplateHeadProcessor add to the <head> of a rendered page.
package stubs.host;

import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;

import run.halo.app.theme.dialect.TemplateHeadProcessor;

public class HeadDialect extends AbstractProcessorDialect {

    private static final String PROCESSED = "haloHeadProcessed";

    private final ObjectProvider<TemplateHeadProcessor> processors;

    public HeadDialect(ObjectProvider<TemplateHeadProcessor> processors) {
        super("halo-head", null, 1000);
        this.processors = processors;
    }

    @Override
    public Set<IProcessor> getProcessors(String dialectPrefix) {
        return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, dialectPrefix, "head",
            false, null, false, 1000) {
            @Override
            protected void doProcess(ITemplateContext context, IModel model,
                IElementModelStructureHandler structureHandler) {
                // Thymeleaf processes a changed model again; the marker keeps that from adding twice.
                if (context.containsVariable(PROCESSED)) {
                    return;
                }
                structureHandler.setLocalVariable(PROCESSED, true);
                IModel added = context.getModelFactory().createModel();
                processors.orderedStream()
                    .forEach(processor -> processor.process(context, added, structureHandler)
                        .block());
                // Before the closing </head>.
                model.insertModel(model.size() - 1, added);
            }
        });
    }
}
