/*
 * Tests that an optimization problem keeps every value when sent through each Thrift protocol and
 * through Java serialization, and that incomplete problems are refused. A shared fixture builder
 * gives each test a fresh, fully filled problem, so no test sees another's changes. A round-trip
 * helper writes and reads back with one protocol factory.
 */
package org.calvotec.optimization.thrift;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TTupleProtocol;
import org.junit.Test;

public class OptProblemTest {

  /**
   * Builds the fixture with mixed construction styles (full constructors, chained setters, list
   * adders), so each style is checked to yield the same stored values.
   */
  private static OptProblem problem() {
    Map<String, Double> settings = new HashMap<String, Double>();
    settings.put("Number of Generations", 200.0);
    settings.put("Population Size", 20.0);
    OptProblem problem = new OptProblem("<sbml/>", 1,
        new ArrayList<ParameterDescription>(), new ArrayList<ReferenceVariable>(),
        new DataSet(Arrays.asList(Arrays.asList(0.0, 1.0), Arrays.asList(1.0, 0.5))),
        new CopasiOptimizationMethod("Evolutionary Programming", settings));
    problem.addToParameterDescriptionList(new ParameterDescription("k1", 0.0, 10.0, 1.0));
    problem.addToParameterDescriptionList(
        new ParameterDescription().setName("k2").setLowerBound(0.1).setUpperBound(5.0).setInitialGuess(2.0));
    problem.addToReferenceVariableList(new ReferenceVariable("t"));
    problem.addToReferenceVariableList(new ReferenceVariable().setName("S"));
    // Sets the run count by field name rather than through its setter, so the generic name lookup
    // is also exercised; 5 replaces the 1 given to the constructor.
    problem.setFieldValue(OptProblem._Fields.findByName("numberOfOptimizationRuns"), 5);
    return problem;
  }

  /**
   * Serializes with the given protocol and reads into a new, empty instance, so any value found
   * afterwards must have come through the bytes.
   */
  private static OptProblem roundTrip(TProtocolFactory protocol, OptProblem problem) throws Exception {
    OptProblem read = new OptProblem();
    new TDeserializer(protocol).deserialize(read, new TSerializer(protocol).serialize(problem));
    return read;
  }

  @Test
  public void exchangesOverStandardProtocols() throws Exception {
    OptProblem problem = problem();
    for (TProtocolFactory protocol : new TProtocolFactory[] {
        new TBinaryProtocol.Factory(), new TCompactProtocol.Factory(), new TJSONProtocol.Factory()}) {
      OptProblem read = roundTrip(protocol, problem);
      assertEquals(problem, read);
      assertEquals(5, read.getNumberOfOptimizationRuns());
      // Index 1 is k2, built by chained setters, so this checks that its initial guess of 2.0
      // survives.
      assertEquals(2.0, read.getParameterDescriptionList().get(1).getInitialGuess(), 0.0);
      assertEquals("S", read.getReferenceVariableList().get(1).getName());
      assertEquals(0.5, read.getExperimentalDataSet().getRows().get(1).get(1), 0.0);
      assertEquals(20.0, read.getOptimizationMethod().getParameters().get("Population Size"), 0.0);
    }
  }

  @Test
  public void exchangesOverTupleProtocol() throws Exception {
    // Builds two separate fixtures, so equality here depends on field values alone.
    assertEquals(problem(), roundTrip(new TTupleProtocol.Factory(), problem()));
  }

  @Test
  public void refusesIncompleteProblems() throws Exception {
    // Setters return the problem itself, so each case is one changed fixture.
    OptProblem noModel = problem().setMathModelSbmlContents(null);
    assertThrows(TProtocolException.class, noModel::validate);
    assertThrows(TProtocolException.class, () -> new TSerializer().serialize(noModel));

    OptProblem noRows = problem().setExperimentalDataSet(new DataSet());
    assertThrows(TProtocolException.class, noRows::validate);
    assertThrows(TProtocolException.class, () -> new TSerializer().serialize(noRows));

    TProtocolException missingRuns = assertThrows(TProtocolException.class,
        () -> new TDeserializer().deserialize(new OptProblem(), new byte[] {0}));
    assertTrue(missingRuns.getMessage().contains("numberOfOptimizationRuns"));
  }

  @Test
  public void deepCopiesAndCompares() {
    OptProblem original = problem();
    OptProblem copy = original.deepCopy();
    assertEquals(original, copy);
    assertEquals(original.hashCode(), copy.hashCode());
    assertEquals(0, original.compareTo(copy));

    // Changes nested values in the copy only; if these objects were shared with the original, the
    // check two lines down would fail.
    copy.getParameterDescriptionList().get(0).setUpperBound(20.0);
    copy.getExperimentalDataSet().getRows().get(0).set(1, 9.0);
    assertEquals(problem(), original);
    assertNotEquals(original, copy);
    // Raising the upper bound from 10.0 to 20.0 and a data value from 1.0 to 9.0 makes the copy
    // order after the original, in both directions.
    assertTrue(original.compareTo(copy) < 0);
    assertTrue(copy.compareTo(original) > 0);
  }

  @Test
  public void survivesJavaSerialization() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // Writes a fresh fixture, and the read-back object is compared with another fresh one, so
      // the check depends on values only.
      out.writeObject(problem());
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      assertEquals(problem(), in.readObject());
    }
  }
}
