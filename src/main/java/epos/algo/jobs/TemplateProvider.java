package epos.algo.jobs;

import java.util.List;
import java.util.Map;

/**
 * An algorithm that brings its own job scripts for a grid and the values they use.
 */
public interface TemplateProvider {

    /**
     * The templates for a grid name such as "SGE".
     */
    List<ScriptTemplate> getTemplates(String grid);

    Map getConfiguration();
}
