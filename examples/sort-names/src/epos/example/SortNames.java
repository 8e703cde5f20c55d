/*
 * Turns the names of the chosen entities into a sorted list by way of the external sort program.
 * The base class drives the order: it first writes names.txt here, then runs the command built
 * below in the working directory, and after a zero exit status calls processFinished, which wraps
 * the program's standard output into one new result entity.
 */
package epos.example;

import de.randgestalten.bean.anotations.Property;

import epos.algo.CommandList;
import epos.algo.ExternalAlgorithm;
import epos.algo.Input;
import epos.algo.Output;
import epos.workspace.BaseEntity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes the names of the input entities to names.txt, sorts them with the sort command and keeps
 * the sorted list as the note of a new entity.
 */
public class SortNames extends ExternalAlgorithm {

    @Input(name = "Entities", description = "The entities whose names are sorted")
    private List<BaseEntity> entities;

    @Property(value = "Reverse", description = "Sort in reverse order")
    private boolean reverse;

    @Output
    private BaseEntity sorted;

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void prepareWorkingDirectory(File directory) throws IOException {
        PrintWriter out = new PrintWriter(new File(directory, "names.txt"));
        // One name per line, because sort orders whole lines.
        for (BaseEntity entity : entities) out.println(entity.getName());
        out.close();
    }

    public CommandList createCommandList() {
        CommandList command = new CommandList("sort");
        // The flag goes before the file name, so with reverse set the command is sort -r
        // names.txt.
        if (reverse) command.add("-r");
        return command.add("names.txt");
    }

    public void processFinished(Process process) throws Exception {
        sorted = new BaseEntity();
        sorted.setName("Sorted names");
        // stdout.log is where the base class redirected the program's output, so the note is the
        // full sorted text, trailing newline included, decoded with the platform default charset.
        sorted.setNote(new String(Files.readAllBytes(new File(getWorkingDirectory(), "stdout.log").toPath())));
    }
}
