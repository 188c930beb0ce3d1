/*
 * Pairs a ClusterFile with a ModelConfig so both can be serialized together, behind a version byte
 * that is kept on read and rewritten on write.
 */
package com.renrorex.datamine.metadata;

import com.renrorex.datamine.function.ClusterFile;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ClusterFileConfig implements Externalizable{
	private static final long serialVersionUID = 262145L;

	private ClusterFile clusterFile;
	
	private ModelConfig modelConfig;

	public ClusterFile getClusterFile() {
		return clusterFile;
	}

	public void setClusterFile(ClusterFile clusterFile) {
		this.clusterFile = clusterFile;
	}

	public ModelConfig getModelConfig() {
		return modelConfig;
	}

	public void setModelConfig(ModelConfig modelConfig) {
		this.modelConfig = modelConfig;
	}

	private byte version = 1;
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		version = in.readByte();
		// The casts rely on writeExternal's order, ClusterFile then ModelConfig; a null written
		// for either comes back as null.
		clusterFile = (ClusterFile) in.readObject();
		modelConfig = (ModelConfig) in.readObject();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeObject(clusterFile);
		out.writeObject(modelConfig);
	}
}
