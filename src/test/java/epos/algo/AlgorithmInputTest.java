/*
 * Tests AlgorithmInput and CommandList. AlgorithmInput.create turns each @Input field of an
 * algorithm into an input; setData followed by set either fills the field or throws with a message
 * about count or type. CommandList must put its prefix words before the executable and leave
 * getParamters with only the words after it.
 */
package epos.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import epos.workspace.BaseEntity;
import epos.workspace.Folder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AlgorithmInputTest {

    /**
     * Folders takes 2 to 3 folders; the input on single is expected to allow exactly one element.
     */
    static class TwoInputs extends Algorithm {
        @Input(name = "Folders", min = 2, max = 3)
        List<Folder> folders;

        @Input
        BaseEntity single;

        public Object call() {
            return null;
        }
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it is not caught here and a
     * call that does not throw fails the test.
     */
    private static void refused(AlgorithmInput input, Algorithm algorithm, Object data, String message) {
        input.setData(data);
        try {
            input.set(algorithm);
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Inputs take only as many elements of their type as allowed; a single input gets the element itself. */
    @Test
    public void inputsCheckCountAndType() throws Exception {
        TwoInputs algorithm = new TwoInputs();
        List<AlgorithmInput> inputs = AlgorithmInput.create(algorithm);
        // Relies on create returning the inputs in field order.
        AlgorithmInput folders = inputs.get(0), single = inputs.get(1);
        assertEquals(Folder.class, folders.getInputClass());
        assertEquals(1, single.getMaxSize());

        Folder a = new Folder("a"), b = new Folder("b");
        refused(folders, algorithm, Collections.singletonList(a), "Folders needs at least 2 element(s)");
        // Four elements exceed the maximum of 3; repeated elements count each time.
        refused(folders, algorithm, Arrays.asList(a, b, a, b), "Folders takes at most 3 element(s)");
        // A plain BaseEntity is not a Folder; the message ends with its toString.
        refused(folders, algorithm, Arrays.asList(a, new BaseEntity()), "Folders does not accept " + new BaseEntity());
        // None of the refused calls has set the field.
        assertNull(algorithm.folders);
        folders.setData(Arrays.asList(a, b));
        folders.set(algorithm);
        assertEquals(Arrays.asList(a, b), algorithm.folders);

        refused(single, algorithm, Collections.emptyList(), "single needs at least 1 element(s)");
        single.setData(Collections.singletonList(b));
        single.set(algorithm);
        // A single-valued field gets the element itself, not a one-element list.
        assertSame(b, algorithm.single);
    }

    /** The command list puts the prefix words first; the executable leads otherwise. */
    @Test
    public void commandListPutsPrefixBeforeExecutable() {
        CommandList command = new CommandList("raxml", "-s", "in.phy");
        assertEquals(Arrays.asList("raxml", "-s", "in.phy"), command.toList());
        // The prefix string is split at spaces into separate words.
        command.setPrefix("mpirun -np 4");
        command.add("-n", "out");
        assertEquals(Arrays.asList("mpirun", "-np", "4", "raxml", "-s", "in.phy", "-n", "out"), command.toList());
        // getParamters leaves out both the prefix and the executable.
        assertEquals(Arrays.asList("-s", "in.phy", "-n", "out"), command.getParamters());
    }
}
