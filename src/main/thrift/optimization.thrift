namespace java org.calvotec.optimization.thrift

struct ParameterDescription {
  1: required string name;
  2: required double lowerBound;
  3: required double upperBound;
  4: required double initialGuess;
}

struct ReferenceVariable {
  1: required string name;
}

struct DataSet {
  1: required list<list<double>> rows;
}

struct CopasiOptimizationMethod {
  1: required string methodName;
  2: required map<string, double> parameters;
}
