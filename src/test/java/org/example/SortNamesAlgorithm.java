/*
 * Ties three steps together through files in the working directory. The entity names go one per
 * line into names.txt, and the command sorts that file. After the process ends, stdout.log is read
 * whole into the output entity's note. postProcess persists a separate marker entity.
 */
package org.example;

import epos.algo.CommandList;
import epos.algo.ExternalAlgorithm;
import epos.algo.Input;
import epos.algo.Output;
import epos.jobs.PostProcess;
import epos.workspace.BaseEntity;
import epos.workspace.WorkspaceManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Test algorithm of a plugin package: sorts the names of its inputs with the sort command; post-processing adds a marker entity. */
public class SortNamesAlgorithm extends ExternalAlgorithm implements PostProcess {

    @Input(name = "Entities")
    private List<BaseEntity> entities;

    @Output
    private BaseEntity sorted;

    public void prepareWorkingDirectory(File directory) throws IOException {
        PrintWriter out = new PrintWriter(new File(directory, "names.txt"));
        for (BaseEntity entity : entities) out.println(entity.getName());
        // Closing flushes the buffered writer; without it names.txt could still be empty when sort
        // reads it.
        out.close();
    }

    public CommandList createCommandList() {
        // names.txt is passed as a relative path and must match the file name written in
        // prepareWorkingDirectory.
        return new CommandList("sort", "names.txt");
    }

    public void processFinished(Process process) throws Exception {
        sorted = new BaseEntity();
        sorted.setName("sorted");
        sorted.setNote(new String(Files.readAllBytes(new File(getWorkingDirectory(), "stdout.log").toPath())));
    }

    public void postProcess(WorkspaceManager m) throws Exception {
        BaseEntity marker = new BaseEntity();
        marker.setName("post-processed");
        m.getWorkspace().persist(Collections.singletonList(marker));
    }
}
