package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.Condition;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/** Stand-in for the endpoint that applies mutations of rows of one region together. */
public interface MultiRowMutationProtocol extends CoprocessorProtocol {
  /** Applies all mutations only when every condition holds; answers the conditions that failed. */
  List<Condition> mutateRowsWithConditions(List<Mutation> mutations, List<Condition> conditions)
      throws IOException;
}
