// Stand-in for Maven's ArtifactVersion (the mod version type of the loader): the mod only prints it.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
