package epos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The command an {@link ExternalAlgorithm} runs: an optional prefix (such as mpirun), the
 * executable and its parameters.
 */
public class CommandList {

    private String prefix;
    private final String executable;
    private final List<String> parameters = new ArrayList<String>();

    public CommandList(String executable, String... parameters) {
        this.executable = executable;
        // The varargs are copied, so later changes to the array do not change the command.
        this.parameters.addAll(Arrays.asList(parameters));
    }

    /**
     * Returns this for chaining, as in new CommandList("sort").add("-r").
     */
    public CommandList add(String... parameters) {
        this.parameters.addAll(Arrays.asList(parameters));
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The live list: changes to it change the command.
     */
    public Collection<String> getParamters() {
        return parameters;
    }

    /**
     * The whole command as a new, mutable list: the prefix words, the executable and the
     * parameters; without a prefix the executable comes first.
     */
    public List<String> toList() {
        List<String> list = new ArrayList<String>();
        // The prefix is split on whitespace without quoting, so "mpirun -np 4" gives three words
        // before the executable. A blank prefix is dropped.
        if (prefix != null && prefix.trim().length() > 0) list.addAll(Arrays.asList(prefix.trim().split("\\s+")));
        list.add(executable);
        list.addAll(parameters);
        return list;
    }
}
