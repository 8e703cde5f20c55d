package epos.algo;

import java.util.List;

import javax.swing.JComponent;

/**
 * The user interface of an algorithm: its settings and inputs, and a callback once its results
 * are stored.
 */
public interface AlgorithmUI {

    /**
     * The component that shows the algorithm's settings and inputs.
     */
    JComponent getConfigurationComponent();

    /** Offers data to the inputs of the algorithm. */
    void applyData(List<?> data);

    void resultsFetched();
}
