#!/usr/bin/env python3
"""Stand-in for the Python modelling server of the workbench (MainSocketServer.py).

The real modelling server cannot be had. This one speaks the same protocol to the Java side
(package com.renrorex.datamine.network) and does the real work on the data it is given, with
plain numpy models: least squares for regression, logistic regression for binary targets and
one-vs-rest logistic regression for multi-class targets. Whatever model names the parameters ask
for, it fits these and says so in its log. It runs on Debian's /usr/bin/python3 with
python3-msgpack and python3-numpy.

Start:  python3 MainSocketServer.py <logDir> <port> <nproc> [ignored ...]
  logDir  its own log, MainSocketServer.log (stdout and stderr go there too);
  port    TCP port on 127.0.0.1 (8510);
  nproc   how many jobs run at the same time (more wait).

FRAMING (network.DataType follows the same rules)
  int       4 bytes, big-endian, signed.
  string    int byte length + UTF-8 bytes; null is sent as length 0; length <= 0 reads as "".
  binary    int length + bytes.  A series of binaries ends with an int 0.
  map       a binary holding a MessagePack map (string keys).
  table     table pack: binary [[name1, name2, ...]] (MessagePack), then binaries each holding
            a MessagePack array of rows (a row is an array of values in column order), then
            int 0.  The header [] stands for "no table" (Java gets null).
  row data  int count, then (count > 0) one binary holding the MessagePack array of the values.
  Values: nil, bool, int, float, str, bin.  Java dates travel as epoch milliseconds, BigDecimal
  as float, a table inside a value as {"columns": [...], "data": [[...], ...]}, a record as a
  map of its fields.
  Data file (dst_file not containing ".csv"): blocks [int n][n bytes MessagePack array]; the
  first block is [[names]], the others are lists of rows.  A ".csv" data file is UTF-8 text,
  comma separated, title line, optional double-quote quoting, empty field = missing.

CONNECTIONS: the first int is always 13631, the second selects the session.
  13630 ping              P: int 1.
  1999  quit              the server stops.
  9009/9013/9015 help     P: str uuid.  J: 1010, str helpFlag.  P: info strings ..., "" (end).
  9006 build / impute-train, 9012 time series, 9014 feature selection (main channels):
        J: str uuid (of its help channel).
        J: 1000.  P: str helpFlag.  J: map {json_file[, dst_file, cols, charset, option]}.
        P: int 1 (parameters read) or 0 (then P sends 1997 at once).
        J: 1017 (data file written).  9014 only: J: str initString (empty).
        P runs the job; progress goes to the help channel; 9014 also sends 8005 + str summary.
        P: 1997.  J: 1997 (echo), then both close.   J: 1011 at any time cancels the job.
  9007 predict / impute-predict:
        J: 1013, map {json_file} (file mode)  or  map {json_file, json_content} + table (stream).
        P: 8005 + str (messages) ...; stream mode: 1012 + table (the result); then 1997.
        J: 1011 cancels.
  9011 TensorFlow check   P: 1012, int 0 (not available), 1997.
  9008 script             J: 1018, str path of the .py file.  Per call: J: 1019.  P: int 0, or
        int -1 + str error.  J: row data (the arguments).  P: table (the result of main(*args)).
        The script must define main(*args).  Table arguments arrive as the map
        {"columns": [...], "data": [[...], ...]}.  The result becomes a table: None -> no table;
        that map shape; a list of dicts; a list of lists (columns _1, _2 ...); a list of values
        or a single value (column "value"); a dict of equal-length lists (columns).

FILES (JSON written by DMUtils.export*ParamJson; all paths absolute)
  build (9006), keys of the parameter file: dataSourceParam {dataPath, targetName, modelType
    (binary | multiclass | regression), idName, encoding, dataInfo {rowIds {minorityFile,
    majorityFile, minorityCount, majorityCount} | null, nrows, p (test fraction), t, colCount},
    balanceRate, ...}, classModels / regressionModels / multiClassModels [{modelName, count,
    params}], ensembleMethod, ensembleModelParam {ensembleFunc, criterion, bestN}, outputParam
    {modelPath, predictPath, adviserPath, infoPath}, logParam {log_file, log_level, log_mode,
    verbose}, chunkSize, randomState.  The first column of the data file is the ID (row key), the
    target column is targetName (the last one); the others are features.
    outputs: modelPath (model.ym, JSON, read back by predict);
      predictPath (p.csv): regression [id, Predicted, observed]; binary [id, P_1, observed as 1/0];
        multi-class [id, P_<class> ..., observed as given], one row per data row that has a
        target value;
      adviserPath (a.csv): Variable,Importance (sums to 1);
      infoPath (i.json): ensemble_method, model_names, model_indicators, model_params,
        selected_models, ensemble_performance, suggest_threshold, suggest_quantile (binary),
        criterion, requested_models.
  impute train (9006, the file has in_meta): in_file, o_model (directory; impute.ym is written
    there), o_file (the data with missing values filled: mean for numbers, mode otherwise; the
    ID (type 20), text (21) and the last column (the target) are left alone), in_meta {columns,
    types}, log_para.
  predict (9007): in_model, in_file, o_file, chunk_size, log_para.  in_model is model.ym, or an
    impute directory (then the missing values are filled).  o_file (result.r): CSV
    [first input column, outputs ...]; outputs: Predicted | P_1 | P_<class> ...  Stream mode:
    the same table comes back as the result.  The output file is written at the end only.
  feature selection (9014): dataSourceParam, method (best_subset | shrinkage), featuresNumber
    (0 = automatic), lossRate, criterion, outFile (i.json: selected_col [names], importance,
    method).
  time series (9012): dataSourceParam {dataPath, targetName, idName}, predictStep, criterion,
    regressionModels, ofile, opredict.  Data [timeline | ID_AUTO, target].  opredict (CSV):
    [timeline, Original_Y, Predicted_Y] where Predicted_Y of row t is the forecast of y(t) made
    predictStep rows earlier; ofile (JSON): predict_value (the forecast predictStep rows after
    the last), predict_step, criterion, criterion_value, model_name, lags, intercept, coef, mse,
    mae, mape, r2, rows.
  Log lines go to log_para.log_file: "YYYY-MM-DD HH:MM:SS LEVEL message".
  version.txt beside this file: the version written into model.ym (DMUtils.readModelVersion
  reads it too).
"""

import os
import sys


def _open_server_log(log_dir):
    try:
        os.makedirs(log_dir, exist_ok=True)
        return open(os.path.join(log_dir, "MainSocketServer.log"), "a", buffering=1, encoding="utf-8")
    except OSError:
        return open(os.devnull, "w")


_ARGV = sys.argv[1:]
LOG_DIR = _ARGV[0] if len(_ARGV) > 0 else "."
_SERVER_LOG = _open_server_log(LOG_DIR)
# quiet on stdout: the launcher never reads the pipes
try:
    os.dup2(_SERVER_LOG.fileno(), 1)
    os.dup2(_SERVER_LOG.fileno(), 2)
except OSError:
    pass
sys.stdout = _SERVER_LOG
sys.stderr = _SERVER_LOG

import csv
import json
import logging
import math
import queue
import random
import socket
import socketserver
import struct
import threading
import time
import traceback
import uuid

import msgpack
import numpy as np

VERSION_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "version.txt")
MAGIC = 13631

logging.basicConfig(stream=_SERVER_LOG, level=logging.INFO,
                    format="%(asctime)s %(levelname)s %(message)s", datefmt="%Y-%m-%d %H:%M:%S")
LOG = logging.getLogger("standin")


def read_version():
    try:
        with open(VERSION_FILE, encoding="utf-8") as f:
            return f.readline().strip()
    except OSError:
        return "stand-in"


VERSION = read_version()


class Cancelled(Exception):
    pass


class JobError(Exception):
    pass


# ----------------------------------------------------------------------------------------------
# framing

def p_int(n):
    return struct.pack(">i", int(n))


def p_bin(b):
    return p_int(len(b)) + b


def p_str(s):
    if s is None:
        return p_int(0)
    return p_bin(str(s).encode("utf-8"))


def _pack_default(o):
    if isinstance(o, np.generic):
        return o.item()
    if isinstance(o, np.ndarray):
        return o.tolist()
    if isinstance(o, (set, frozenset)):
        return list(o)
    return str(o)


def pack(obj):
    return msgpack.packb(obj, use_bin_type=True, default=_pack_default)


def unpack(b):
    return msgpack.unpackb(b, raw=False, strict_map_key=False)


def clean_value(v):
    """A value MessagePack carries: numpy scalars become Python ones, NaN stays a float."""
    if isinstance(v, np.generic):
        return v.item()
    return v


def p_table(names, rows, block=1000):
    """A table pack; names None stands for no table."""
    parts = [p_bin(pack([] if names is None else [list(names)]))]
    if names is not None:
        for i in range(0, len(rows), block):
            chunk = [[clean_value(v) for v in row] for row in rows[i:i + block]]
            parts.append(p_bin(pack(chunk)))
    parts.append(p_int(0))
    return b"".join(parts)


class Conn:
    def __init__(self, sock):
        self.sock = sock
        self.wlock = threading.Lock()

    def recv_exact(self, n):
        buf = bytearray()
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError("connection closed")
            buf.extend(chunk)
        return bytes(buf)

    def read_int(self):
        return struct.unpack(">i", self.recv_exact(4))[0]

    def read_bin(self):
        n = self.read_int()
        return self.recv_exact(n) if n > 0 else b""

    def read_str(self):
        return self.read_bin().decode("utf-8", errors="replace")

    def read_map(self):
        b = self.read_bin()
        return unpack(b) if b else {}

    def read_table(self):
        header = unpack(self.read_bin() or pack([]))
        names = [str(n) for n in header[0]] if header else None
        rows = []
        while True:
            n = self.read_int()
            if n <= 0:
                break
            rows.extend(unpack(self.recv_exact(n)))
        return names, rows

    def read_row_data(self):
        count = self.read_int()
        if count <= 0:
            return []
        return list(unpack(self.read_bin()))[:count]

    def send(self, data):
        with self.wlock:
            self.sock.sendall(data)

    def try_send(self, data):
        """send for job threads: a peer gone away is only logged."""
        try:
            self.send(data)
        except OSError as e:
            LOG.warning("peer gone: %s", e)

    def close(self):
        try:
            self.sock.close()
        except OSError:
            pass


# ----------------------------------------------------------------------------------------------
# jobs, logs and channels

class HelpChannel:
    """The info stream of a help connection; None ends it."""

    def __init__(self):
        self.q = queue.Queue()
        self.closed = False

    def put(self, msg):
        if msg and not self.closed:
            self.q.put(msg)

    def close(self):
        if not self.closed:
            self.closed = True
            self.q.put(None)


HELP = {}
HELP_LOCK = threading.Lock()
_FILE_LOCK = threading.Lock()
SLOTS = threading.BoundedSemaphore(1)

LEVELS = {10: "DEBUG", 20: "INFO", 30: "WARNING", 40: "ERROR", 50: "CRITICAL"}


class Job:
    def __init__(self, name, sinks=()):
        self.name = name
        self.sinks = list(sinks)
        self.log_file = None
        self.log_level = 0
        self.cancel_event = threading.Event()

    def set_log(self, log_para):
        if isinstance(log_para, dict):
            self.log_file = log_para.get("log_file") or None
            try:
                self.log_level = int(log_para.get("log_level") or 0)
            except (TypeError, ValueError):
                self.log_level = 0

    def log(self, level, msg, to_user=True):
        LOG.log(level, "[%s] %s", self.name, msg)
        if self.log_file and level >= self.log_level:
            line = "%s %s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), LEVELS.get(level, "INFO"), msg)
            try:
                with _FILE_LOCK:
                    d = os.path.dirname(self.log_file)
                    if d:
                        os.makedirs(d, exist_ok=True)
                    with open(self.log_file, "a", encoding="utf-8") as f:
                        f.write(line)
            except OSError as e:
                LOG.warning("cannot write log file %s: %s", self.log_file, e)
        if to_user and level >= logging.INFO:
            for sink in self.sinks:
                try:
                    sink(msg)
                except Exception:
                    pass

    def info(self, msg):
        self.log(logging.INFO, msg)

    def error(self, msg):
        self.log(logging.ERROR, msg)

    def cancel(self):
        self.cancel_event.set()

    def check(self):
        if self.cancel_event.is_set():
            raise Cancelled()


def run_job(job, func, *args):
    """Runs func(job, *args) in a job slot; returns its result, None on failure or cancel."""
    with SLOTS:
        start = time.time()
        try:
            job.check()
            result = func(job, *args)
            job.info("finished in %.1f s" % (time.time() - start))
            return result
        except Cancelled:
            job.log(logging.WARNING, "cancelled")
        except Exception as e:
            job.error("failed: %s" % e)
            LOG.error("[%s] %s", job.name, traceback.format_exc())
        return None


def read_json_file(path):
    with open(path, encoding="utf-8-sig") as f:
        return json.load(f)


def write_text_atomic(path, text):
    d = os.path.dirname(path)
    if d:
        os.makedirs(d, exist_ok=True)
    tmp = path + ".part"
    with open(tmp, "w", encoding="utf-8", newline="") as f:
        f.write(text)
    os.replace(tmp, path)


def write_json(path, obj):
    write_text_atomic(path, json.dumps(obj, ensure_ascii=False, indent=1, default=_pack_default))


def fmt(v):
    """Text of a value for a CSV written here; None and NaN give an empty field."""
    if v is None:
        return ""
    if isinstance(v, np.generic):
        v = v.item()
    if isinstance(v, bool):
        return "true" if v else "false"
    if isinstance(v, float):
        if math.isnan(v) or math.isinf(v):
            return ""
        if v == int(v) and abs(v) < 1e15:
            return "%.1f" % v
        return repr(v)
    if isinstance(v, bytes):
        return v.decode("utf-8", errors="replace")
    return str(v)


def write_csv(path, names, rows):
    buf = _Lines()
    w = csv.writer(buf, lineterminator="\n")
    w.writerow(names)
    for row in rows:
        w.writerow([fmt(v) for v in row])
    write_text_atomic(path, buf.text())


class _Lines:
    def __init__(self):
        self.parts = []

    def write(self, s):
        self.parts.append(s)

    def text(self):
        return "".join(self.parts)


# ----------------------------------------------------------------------------------------------
# data

class Frame:
    """Named columns of raw values (strings from CSV, typed values from MessagePack)."""

    def __init__(self, names, rows):
        self.names = [str(n) if n is not None else "_%d" % (i + 1) for i, n in enumerate(names)]
        width = len(self.names)
        self.n = len(rows)
        self.cols = [[None] * self.n for _ in range(width)]
        for r, row in enumerate(rows):
            for c in range(min(width, len(row))):
                v = row[c]
                if isinstance(v, str) and v == "":
                    v = None
                self.cols[c][r] = v
        self._numeric = {}
        self._labels = {}

    def col(self, name):
        return self.cols[self.names.index(name)]

    def index(self, name):
        return self.names.index(name) if name in self.names else -1

    def numeric(self, name):
        """The column as floats (NaN for missing), None when some value is not a number."""
        if name not in self._numeric:
            idx = self.index(name)
            self._numeric[name] = numeric_column(self.cols[idx]) if idx >= 0 else None
        return self._numeric[name]

    def labels(self, name):
        """The column as category labels (None for missing)."""
        if name not in self._labels:
            idx = self.index(name)
            values = self.cols[idx] if idx >= 0 else [None] * self.n
            self._labels[name] = [None if k is None else label(k) for k in (key_of(v) for v in values)]
        return self._labels[name]


def load_data(path, encoding=None):
    if not path or not os.path.isfile(path):
        raise JobError("data file not found: %s" % path)
    if ".csv" in path:
        enc = encoding or "utf-8"
        if enc.lower().replace("-", "") == "utf8":
            enc = "utf-8-sig"
        with open(path, newline="", encoding=enc, errors="replace") as f:
            reader = csv.reader(f)
            header = next(reader, None)
            if header is None:
                return Frame([], [])
            return Frame(header, list(reader))
    names, rows = None, []
    with open(path, "rb") as f:
        while True:
            head = f.read(4)
            if len(head) < 4:
                break
            n = struct.unpack(">i", head)[0]
            block = unpack(f.read(n)) if n > 0 else []
            if names is None:
                names = [str(x) for x in (block[0] if block else [])]
            else:
                rows.extend(block)
    return Frame(names or [], rows)


NOT_NUMBER = object()


def to_num(v):
    if v is None:
        return None
    if isinstance(v, bool):
        return 1.0 if v else 0.0
    if isinstance(v, (int, float)):
        f = float(v)
        return None if math.isnan(f) else f
    if isinstance(v, str):
        s = v.strip()
        if not s:
            return None
        try:
            f = float(s)
            return None if math.isnan(f) else f
        except ValueError:
            low = s.lower()
            if low == "true":
                return 1.0
            if low == "false":
                return 0.0
            return NOT_NUMBER
    return NOT_NUMBER


def numeric_column(values):
    """The column as floats (NaN for missing), or None when some value is not a number."""
    out = np.empty(len(values))
    for i, v in enumerate(values):
        f = to_num(v)
        if f is NOT_NUMBER:
            return None
        out[i] = np.nan if f is None else f
    return out


def key_of(v):
    """A hashable, comparable key of a raw value: its number if it has one, else its text."""
    f = to_num(v)
    if f is None:
        return None
    if f is NOT_NUMBER:
        return str(v)
    return f


def label(k):
    if isinstance(k, float) and k == int(k):
        return str(int(k))
    return str(k)


def sort_keys(keys):
    nums = sorted(k for k in keys if isinstance(k, float))
    texts = sorted(k for k in keys if not isinstance(k, float))
    return nums + texts


# ----------------------------------------------------------------------------------------------
# encoder and models

MAX_LEVELS = 30


def fit_encoder(frame, features, rows):
    rows = np.asarray(rows, dtype=int)
    specs = []
    for name in features:
        nums = frame.numeric(name)
        if nums is not None:
            sel = nums[rows]
            sel = sel[~np.isnan(sel)]
            mean = float(sel.mean()) if len(sel) else 0.0
            std = float(sel.std()) if len(sel) else 1.0
            specs.append({"name": name, "kind": "num", "mean": mean, "std": std if std > 1e-12 else 1.0})
        else:
            labels = frame.labels(name)
            counts = {}
            for r in rows:
                lv = labels[r]
                if lv is not None:
                    counts[lv] = counts.get(lv, 0) + 1
            ordered = sorted(counts.items(), key=lambda kv: (-kv[1], kv[0]))
            levels = [lv for lv, _ in ordered[:MAX_LEVELS]]
            specs.append({"name": name, "kind": "cat", "levels": levels,
                          "mode": levels[0] if levels else None})
    return specs


def design_width(specs):
    return sum(1 if s["kind"] == "num" else len(s["levels"]) for s in specs)


def design_owner(specs):
    """For each design column, the index of its feature."""
    owner = []
    for i, s in enumerate(specs):
        owner.extend([i] * (1 if s["kind"] == "num" else len(s["levels"])))
    return owner


def encode(frame, specs, rows):
    """The standardized design matrix of the given rows. A missing number counts as the mean,
    a missing or unknown category as none of the levels; a column the frame lacks is missing."""
    rows = np.asarray(rows, dtype=int)
    X = np.zeros((len(rows), design_width(specs)))
    c = 0
    for s in specs:
        present = frame.index(s["name"]) >= 0
        if s["kind"] == "num":
            if present:
                nums = frame.numeric(s["name"])
                if nums is None:
                    nums = np.array([np.nan if (f is None or f is NOT_NUMBER) else f
                                     for f in (to_num(v) for v in frame.col(s["name"]))])
                col = (nums[rows] - s["mean"]) / s["std"]
                col[np.isnan(col)] = 0.0
                X[:, c] = col
            c += 1
        else:
            if present:
                pos = {lv: i for i, lv in enumerate(s["levels"])}
                labels = frame.labels(s["name"])
                for j, r in enumerate(rows):
                    p = pos.get(labels[r])
                    if p is not None:
                        X[j, c + p] = 1.0
            c += len(s["levels"])
    return X


def sigmoid(z):
    return 1.0 / (1.0 + np.exp(-np.clip(z, -35, 35)))


def fit_logistic(job, X, y, C=1.0, max_iter=100, tol=1e-4):
    n, d = X.shape
    Xb = np.hstack([np.ones((n, 1)), X])
    w = np.zeros(d + 1)
    lam = 1.0 / C if C > 0 else 0.0
    reg = np.full(d + 1, lam)
    reg[0] = 0.0
    for _ in range(max_iter):
        job.check()
        p = sigmoid(Xb @ w)
        g = Xb.T @ (p - y) + reg * w
        W = p * (1.0 - p) + 1e-9
        H = (Xb * W[:, None]).T @ Xb + np.diag(reg) + 1e-8 * np.eye(d + 1)
        try:
            step = np.linalg.solve(H, g)
        except np.linalg.LinAlgError:
            step = np.linalg.lstsq(H, g, rcond=None)[0]
        w -= step
        if np.max(np.abs(step)) < tol:
            break
    return w


def fit_linear(job, X, y):
    job.check()
    n, d = X.shape
    Xb = np.hstack([np.ones((n, 1)), X])
    return np.linalg.lstsq(Xb, y, rcond=None)[0]


def linear_output(X, w):
    return w[0] + X @ np.asarray(w[1:])


class Model:
    """The fitted model as stored in model.ym (JSON)."""

    def __init__(self, spec):
        self.spec = spec

    @property
    def outputs(self):
        return self.spec["outputs"]

    def predict(self, X):
        t = self.spec["model_type"]
        W = [np.asarray(w) for w in self.spec["weights"]]
        if t == "regression":
            return linear_output(X, W[0])[:, None]
        if t == "binary":
            return sigmoid(linear_output(X, W[0]))[:, None]
        P = np.column_stack([sigmoid(linear_output(X, w)) for w in W])
        s = P.sum(axis=1, keepdims=True)
        s[s <= 0] = 1.0
        return P / s


def param_value(models, key, default, cast):
    for m in models or []:
        v = (m.get("params") or {}).get(key)
        if v not in (None, ""):
            try:
                return cast(v)
            except (TypeError, ValueError):
                pass
    return default


def fit_model(job, X, target_kind, y, models):
    """Weights per output: regression [w]; binary [w]; multi-class one w per class."""
    if target_kind == "regression":
        return [fit_linear(job, X, y).tolist()]
    logic = [m for m in models or [] if m.get("modelName") == "LogicClassification"]
    C = param_value(logic, "C", 1.0, float)
    max_iter = param_value(logic, "max_iter", 100, int)
    tol = param_value(logic, "tol", 1e-4, float)
    if target_kind == "binary":
        return [fit_logistic(job, X, y, C, max_iter, tol).tolist()]
    return [fit_logistic(job, X, y[:, k], C, max_iter, tol).tolist() for k in range(y.shape[1])]


def importance(specs, weights):
    owner = design_owner(specs)
    imp = np.zeros(len(specs))
    for w in weights:
        a = np.abs(np.asarray(w[1:]))
        for j, o in enumerate(owner):
            imp[o] += a[j]
    total = imp.sum()
    if total > 0:
        imp = imp / total
    return imp


# ----------------------------------------------------------------------------------------------
# measures

HIGHER_BETTER = {"auc", "ks", "ap", "recall", "lift", "f1_score", "r2"}


def auc_score(y, p):
    pos = y == 1
    n1, n0 = int(pos.sum()), int((~pos).sum())
    if n1 == 0 or n0 == 0:
        return float("nan")
    _, inv, counts = np.unique(p, return_inverse=True, return_counts=True)
    ends = np.cumsum(counts)
    ranks = (ends - (counts - 1) / 2.0)[inv]
    return float((ranks[pos].sum() - n1 * (n1 + 1) / 2.0) / (n1 * n0))


def roc_points(y, p):
    order = np.argsort(-p, kind="mergesort")
    ys, ps = y[order], p[order]
    tp = np.cumsum(ys == 1)
    fp = np.cumsum(ys != 1)
    n1, n0 = max(tp[-1], 1), max(fp[-1], 1)
    last = np.r_[ps[1:] != ps[:-1], True]
    return ps[last], tp[last] / n1, fp[last] / n0


def binary_measures(y, p):
    y = np.asarray(y, dtype=float)
    p = np.asarray(p, dtype=float)
    eps = 1e-12
    m = {"auc": auc_score(y, p),
         "cross_entropy": float(-np.mean(y * np.log(p + eps) + (1 - y) * np.log(1 - p + eps)))}
    thr, tpr, fpr = roc_points(y, p)
    gap = tpr - fpr
    best = int(np.argmax(gap))
    m["ks"] = float(gap[best])
    m["suggest_threshold"] = float(thr[best])
    m["suggest_quantile"] = float(np.mean(p >= thr[best]))
    order = np.argsort(-p, kind="mergesort")
    ys = y[order]
    hits = np.cumsum(ys)
    prec = hits / np.arange(1, len(ys) + 1)
    m["ap"] = float((prec * ys).sum() / max(ys.sum(), 1))
    pred = p >= 0.5
    tp = float(((pred) & (y == 1)).sum())
    m["recall"] = tp / max(float((y == 1).sum()), 1.0)
    precision = tp / max(float(pred.sum()), 1.0)
    m["f1_score"] = 2 * precision * m["recall"] / (precision + m["recall"]) if precision + m["recall"] > 0 else 0.0
    top = max(1, int(math.ceil(len(ys) * 0.1)))
    base = float(y.mean()) if len(y) else 0.0
    m["lift"] = float(ys[:top].mean() / base) if base > 0 else 0.0
    return m


def multiclass_measures(Y, P):
    eps = 1e-12
    return {"cross_entropy": float(-np.mean(np.sum(Y * np.log(P + eps), axis=1))),
            "accuracy": float(np.mean(np.argmax(P, axis=1) == np.argmax(Y, axis=1)))}


def regression_measures(y, pred):
    y = np.asarray(y, dtype=float)
    pred = np.asarray(pred, dtype=float)
    err = pred - y
    m = {"mse": float(np.mean(err ** 2)), "mae": float(np.mean(np.abs(err)))}
    nz = y != 0
    m["mape"] = float(np.mean(np.abs(err[nz] / y[nz]))) if nz.any() else float("nan")
    sst = float(np.sum((y - y.mean()) ** 2))
    m["r2"] = 1.0 - float(np.sum(err ** 2)) / sst if sst > 0 else 0.0
    return m


def default_criterion(kind):
    return {"binary": "auc", "multiclass": "cross_entropy"}.get(kind, "mse")


def pick_criterion(kind, requested, measures):
    c = (requested or "").strip()
    if c not in measures:
        c = default_criterion(kind)
    return c, measures.get(c)


# ----------------------------------------------------------------------------------------------
# build

PLAIN_NAMES = {"regression": "LRegression", "binary": "LogicClassification",
               "multiclass": "LogicClassification"}


def target_kind_of(model_type):
    t = (model_type or "").lower()
    if t.startswith("bin") or t == "class" or t == "classification":
        return "binary"
    if t.startswith("multi"):
        return "multiclass"
    return "regression"


def read_row_ids(path):
    ids = []
    if path and os.path.isfile(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.strip()
                if line:
                    try:
                        ids.append(int(line) - 1)
                    except ValueError:
                        pass
    return ids


class Target:
    """The target column of a training frame, turned into what the model fits."""

    def __init__(self, frame, name, kind):
        self.name = name
        self.kind = kind
        raw = frame.col(name)
        self.raw = raw
        self.keys = [key_of(v) for v in raw]
        self.valid = np.array([k is not None for k in self.keys])
        if kind == "regression":
            y = numeric_column(raw)
            if y is None:
                raise JobError("target %s is not numeric" % name)
            self.valid &= ~np.isnan(y)
            self.y = np.where(np.isnan(y), 0.0, y)
            self.classes = None
        else:
            present = sort_keys(set(k for k in self.keys if k is not None))
            if kind == "binary":
                if 1.0 in present and set(present) <= {0.0, 1.0}:
                    positive = 1.0
                elif len(present) >= 2:
                    positive = present[1]
                elif present:
                    positive = present[0]
                else:
                    positive = 1.0
                self.classes = [label(k) for k in present]
                self.positive = label(positive)
                self.y = np.array([1.0 if k == positive else 0.0 for k in self.keys])
            else:
                if len(present) < 2:
                    raise JobError("target %s has fewer than two classes" % name)
                self.classes = [label(k) for k in present]
                index = {k: i for i, k in enumerate(present)}
                self.y = np.zeros((len(raw), len(present)))
                for r, k in enumerate(self.keys):
                    if k is not None:
                        self.y[r, index[k]] = 1.0

    def observed(self, r):
        if not self.valid[r]:
            return None
        if self.kind == "binary":
            return int(self.y[r])
        return self.raw[r]


def output_names(kind, classes):
    if kind == "regression":
        return ["Predicted"]
    if kind == "binary":
        return ["P_1"]
    return ["P_" + c for c in classes]


def split_rows(rows, frac, seed):
    rows = list(rows)
    if not frac or frac <= 0 or frac >= 1 or len(rows) < 10:
        return rows, []
    rnd = random.Random(seed)
    shuffled = rows[:]
    rnd.shuffle(shuffled)
    n_test = int(round(len(rows) * frac))
    test = set(shuffled[:n_test])
    return [r for r in rows if r not in test], [r for r in rows if r in test]


def requested_models(cfg, kind):
    key = {"regression": "regressionModels", "binary": "classModels",
           "multiclass": "multiClassModels"}[kind]
    models = cfg.get(key) or []
    if kind == "multiclass" and not models:
        models = cfg.get("classModels") or []
    return [m for m in models if isinstance(m, dict)]


def frame_features(frame, target):
    return [n for n in frame.names[1:] if n != target]


def find_target(frame, target):
    if target in frame.names:
        return target
    if frame.names:
        return frame.names[-1]
    raise JobError("the data file has no columns")


def train(job, frame, target_name, kind, models, seed, test_frac, row_ids=None, balance=0):
    """Fits the plain model; returns (spec, target, train rows, test rows)."""
    target = Target(frame, target_name, kind)
    features = frame_features(frame, target_name)
    rows = [r for r in range(frame.n) if target.valid[r]]
    if not rows:
        raise JobError("no row has a target value")
    train_rows, test_rows = split_rows(rows, test_frac, seed)
    if kind == "binary" and row_ids and balance and balance > 0:
        minority = set(read_row_ids(row_ids.get("minorityFile")))
        majority = [r for r in train_rows if r not in minority]
        keep = int(balance) * max(1, sum(1 for r in train_rows if r in minority))
        if len(majority) > keep:
            rnd = random.Random(seed)
            kept = set(rnd.sample(majority, keep))
            train_rows = [r for r in train_rows if r in minority or r in kept]
            job.info("balanced the training rows: %d majority rows of %d kept" % (keep, len(majority)))
    specs = fit_encoder(frame, features, train_rows)
    X = encode(frame, specs, train_rows)
    y = target.y[train_rows]
    job.info("fitting %s on %d rows and %d features (%d design columns)"
             % (PLAIN_NAMES[kind], len(train_rows), len(features), X.shape[1]))
    weights = fit_model(job, X, kind, y, models)
    spec = {"format": "MainSocketServer stand-in model", "version": VERSION, "kind": "model",
            "model_type": kind, "model_name": PLAIN_NAMES[kind],
            "requested_models": [m.get("modelName") for m in models],
            "id_column": frame.names[0] if frame.names else None, "target": target_name,
            "encoder": specs, "classes": target.classes,
            "positive": getattr(target, "positive", None),
            "outputs": output_names(kind, target.classes), "weights": weights}
    return spec, target, train_rows, test_rows


def predict_frame(job, model, frame, chunk=100000):
    out = np.zeros((frame.n, len(model.outputs)))
    chunk = int(chunk) if chunk and int(chunk) > 0 else 100000
    for start in range(0, frame.n, chunk):
        job.check()
        rows = range(start, min(frame.n, start + chunk))
        out[start:start + len(rows)] = model.predict(encode(frame, model.spec["encoder"], rows))
    return out


def measures_of(kind, target, P, rows):
    rows = list(rows)
    if not rows:
        return {}
    if kind == "regression":
        return regression_measures(target.y[rows], P[rows, 0])
    if kind == "binary":
        return binary_measures(target.y[rows], P[rows, 0])
    return multiclass_measures(target.y[rows], P[rows])


def job_build(job, cfg, params):
    ds = cfg.get("dataSourceParam") or {}
    out = cfg.get("outputParam") or {}
    kind = target_kind_of(ds.get("modelType"))
    data_path = ds.get("dataPath") or params.get("dst_file")
    frame = load_data(data_path, ds.get("encoding"))
    job.info("read %d rows, %d columns from %s" % (frame.n, len(frame.names), os.path.basename(data_path)))
    target_name = find_target(frame, ds.get("targetName"))
    models = requested_models(cfg, kind)
    asked = ", ".join(m.get("modelName") or "?" for m in models) or "none"
    job.info("models asked for: %s; this stand-in fits %s (%s)"
             % (asked, PLAIN_NAMES[kind], "least squares" if kind == "regression" else
                "logistic regression" if kind == "binary" else "one-vs-rest logistic regression"))
    info = ds.get("dataInfo") or {}
    seed = cfg.get("randomState") or 0
    spec, target, train_rows, test_rows = train(
        job, frame, target_name, kind, models, seed, info.get("p") or 0,
        info.get("rowIds"), ds.get("balanceRate") if info.get("rowIds") else 0)
    model = Model(spec)
    P = predict_frame(job, model, frame, cfg.get("chunkSize"))
    eval_rows = test_rows or train_rows
    measures = measures_of(kind, target, P, eval_rows)
    ens = cfg.get("ensembleModelParam") or {}
    criterion, value = pick_criterion(kind, ens.get("criterion"), measures)
    spec["criterion"] = criterion
    spec["indicator"] = value
    spec["measures"] = measures
    job.info("%s on %s rows: %s" % (criterion, "test" if test_rows else "training", fmt(value)))
    ids = frame.cols[0] if frame.names else [None] * frame.n
    job.check()
    if out.get("modelPath"):
        write_json(out["modelPath"], spec)
    if out.get("predictPath"):
        names = [frame.names[0] if frame.names else "ID"] + spec["outputs"] + [target_name]
        rows = [[ids[r]] + [float(v) for v in P[r]] + [target.observed(r)] for r in range(frame.n)
                if target.valid[r]]
        write_csv(out["predictPath"], names, rows)
    imp = importance(spec["encoder"], spec["weights"])
    if out.get("adviserPath"):
        write_csv(out["adviserPath"], ["Variable", "Importance"],
                  [[s["name"], float(v)] for s, v in zip(spec["encoder"], imp)])
    if out.get("infoPath"):
        name = spec["model_name"]
        if kind == "regression":
            mparams = {"fit_intercept": "True"}
        else:
            logic = [m for m in models if m.get("modelName") == "LogicClassification"]
            mparams = {"penalty": "l2", "C": fmt(param_value(logic, "C", 1.0, float)),
                       "tol": fmt(param_value(logic, "tol", 1e-4, float)),
                       "max_iter": str(param_value(logic, "max_iter", 100, int)),
                       "fit_intercept": "True", "solver": "newton-cg",
                       "multi_class": "ovr" if kind == "multiclass" else "auto"}
        result = {"ensemble_method": cfg.get("ensembleMethod") or "best_n",
                  "model_names": [name], "model_indicators": [fmt(value)],
                  "model_params": [mparams], "selected_models": [name],
                  "ensemble_performance": fmt(value), "criterion": criterion,
                  "requested_models": spec["requested_models"], "stand_in": True}
        if kind == "binary":
            result["suggest_threshold"] = fmt(measures.get("suggest_threshold"))
            result["suggest_quantile"] = fmt(measures.get("suggest_quantile"))
        write_json(out["infoPath"], result)
    return True


# ----------------------------------------------------------------------------------------------
# imputation

NUMBER_TYPES = {11, 12, 13}
SKIP_TYPES = {20, 21}


def job_impute_train(job, cfg, params):
    frame = load_data(cfg.get("in_file") or params.get("dst_file"))
    meta = cfg.get("in_meta") or {}
    if isinstance(meta, str):
        meta = json.loads(meta)
    types = dict(zip(meta.get("columns") or [], meta.get("types") or []))
    fill = {}
    last = frame.names[-1] if frame.names else None
    for c, name in enumerate(frame.names):
        job.check()
        t = types.get(name)
        if name == last or t in SKIP_TYPES or (t is None and c == 0):
            continue
        values = frame.cols[c]
        nums = numeric_column(values) if (t in NUMBER_TYPES or t is None) else None
        if nums is not None and not np.all(np.isnan(nums)):
            mean = float(np.nanmean(nums))
            fill[name] = int(round(mean)) if t == 12 else mean
        else:
            counts = {}
            for v in values:
                if v is not None:
                    counts[v] = counts.get(v, 0) + 1
            if counts:
                fill[name] = max(counts.items(), key=lambda kv: (kv[1], str(kv[0])))[0]
    missing = sum(1 for c, name in enumerate(frame.names) if name in fill
                  for v in frame.cols[c] if v is None)
    job.info("impute: %d columns, %d missing values filled (mean or mode)" % (len(fill), missing))
    model_dir = cfg.get("o_model")
    if model_dir:
        os.makedirs(model_dir, exist_ok=True)
        write_json(os.path.join(model_dir, "impute.ym"),
                   {"format": "MainSocketServer stand-in model", "version": VERSION,
                    "kind": "impute", "fill": fill, "types": types})
    names, rows = impute_rows(frame, fill)
    if cfg.get("o_file"):
        write_csv(cfg["o_file"], names, rows)
    return True


def impute_rows(frame, fill):
    rows = []
    for r in range(frame.n):
        row = []
        for c, name in enumerate(frame.names):
            v = frame.cols[c][r]
            if v is None and name in fill:
                v = fill[name]
            row.append(v)
        rows.append(row)
    return frame.names, rows


# ----------------------------------------------------------------------------------------------
# predict

def load_model(path):
    if path and os.path.isdir(path):
        path = os.path.join(path, "impute.ym")
    if not path or not os.path.isfile(path):
        raise JobError("model file not found: %s" % path)
    return read_json_file(path)


def job_predict(job, cfg, frame):
    """Returns (names, rows) of the result; writes o_file when there is one."""
    spec = load_model(cfg.get("in_model"))
    if frame is None:
        frame = load_data(cfg.get("in_file"))
    if spec.get("kind") == "impute":
        names, rows = impute_rows(frame, spec.get("fill") or {})
        job.info("impute: %d rows" % frame.n)
    else:
        model = Model(spec)
        P = predict_frame(job, model, frame, cfg.get("chunk_size"))
        ids = frame.cols[0] if frame.names else [None] * frame.n
        names = [frame.names[0] if frame.names else "ID"] + model.outputs
        rows = [[ids[r]] + [float(v) for v in P[r]] for r in range(frame.n)]
        job.info("predicted %d rows with %s" % (frame.n, spec.get("model_name")))
    job.check()
    if cfg.get("o_file"):
        write_csv(cfg["o_file"], names, rows)
    return names, rows


# ----------------------------------------------------------------------------------------------
# feature selection

def job_feature_selection(job, cfg, params):
    ds = cfg.get("dataSourceParam") or {}
    kind = target_kind_of(ds.get("modelType"))
    frame = load_data(ds.get("dataPath"), ds.get("encoding"))
    target_name = find_target(frame, ds.get("targetName"))
    features = frame_features(frame, target_name)
    if not features:
        raise JobError("no feature columns")
    method = cfg.get("method") or "best_subset"
    seed = cfg.get("randomState") or 0
    info = ds.get("dataInfo") or {}
    job.info("feature selection (%s) over %d columns: ranking by the weights of %s"
             % (method, len(features), PLAIN_NAMES[kind]))
    spec, target, train_rows, test_rows = train(job, frame, target_name, kind, [], seed,
                                                info.get("p") or 0.3)
    imp = importance(spec["encoder"], spec["weights"])
    ranked = [features[i] for i in np.argsort(-imp, kind="mergesort")]
    n_fix = int(cfg.get("featuresNumber") or 0)
    criterion = cfg.get("criterion") or default_criterion(kind)
    if n_fix > 0:
        selected = ranked[:n_fix]
    elif method == "shrinkage":
        selected = [f for f, v in zip(features, imp) if v >= 0.01 * max(imp.max(), 1e-12)]
        selected = [f for f in ranked if f in selected]
    else:
        loss = float(cfg.get("lossRate") or 0.0)
        eval_rows = test_rows or train_rows

        def score(cols):
            specs = fit_encoder(frame, cols, train_rows)
            weights = fit_model(job, encode(frame, specs, train_rows), kind, target.y[train_rows], [])
            P = Model({"model_type": kind, "weights": weights, "outputs": []}).predict(
                encode(frame, specs, range(frame.n)))
            return pick_criterion(kind, criterion, measures_of(kind, target, P, eval_rows))

        crit, full = score(ranked)
        better_high = crit in HIGHER_BETTER
        selected = ranked
        for k in range(1, len(ranked)):
            job.check()
            _, v = score(ranked[:k])
            if v is None or full is None or (isinstance(v, float) and math.isnan(v)):
                continue
            ok = v >= full * (1 - loss) if better_high else v <= full * (1 + loss)
            if ok:
                selected = ranked[:k]
                break
        job.info("%s with all %d columns %s, with the %d selected %s"
                 % (crit, len(ranked), fmt(full), len(selected), fmt(score(selected)[1])))
    out = cfg.get("outFile")
    if out:
        write_json(out, {"selected_col": selected, "method": method,
                         "importance": {f: float(v) for f, v in zip(features, imp)},
                         "ranked": ranked})
    summary = "selected %d of %d columns" % (len(selected), len(features))
    job.log(logging.INFO, summary, to_user=False)
    return summary


# ----------------------------------------------------------------------------------------------
# time series

def fill_gaps(y):
    y = y.copy()
    idx = np.arange(len(y))
    ok = ~np.isnan(y)
    if not ok.any():
        raise JobError("the series has no values")
    y[~ok] = np.interp(idx[~ok], idx[ok], y[ok])
    return y


def ar_design(y, lags, step):
    """Rows t = lags-1+step .. n-1: [y(t-step), ..., y(t-step-lags+1)] -> y(t)."""
    n = len(y)
    ts = np.arange(lags - 1 + step, n)
    X = np.column_stack([y[ts - step - j] for j in range(lags)]) if len(ts) else np.zeros((0, lags))
    return ts, X


def job_time_series(job, cfg, params):
    ds = cfg.get("dataSourceParam") or {}
    frame = load_data(ds.get("dataPath"), ds.get("encoding"))
    if len(frame.names) < 2:
        raise JobError("the series file needs a timeline and a value column")
    target_name = ds.get("targetName") if ds.get("targetName") in frame.names else frame.names[-1]
    tl_name = frame.names[0]
    raw = numeric_column(frame.col(target_name))
    if raw is None:
        raise JobError("the series %s is not numeric" % target_name)
    y = fill_gaps(raw)
    n = len(y)
    step = max(1, int(cfg.get("predictStep") or 1))
    criterion = cfg.get("criterion") or "mse"
    if criterion not in ("mse", "mae", "mape", "r2"):
        criterion = "mse"
    asked = ", ".join((m or {}).get("modelName") or "?" for m in (cfg.get("regressionModels") or [])) or "none"
    job.info("time series of %d rows, step %d; models asked for: %s; this stand-in fits an "
             "autoregression by least squares" % (n, step, asked))
    best = None
    max_lags = max(1, min(12, (n - step) // 4))
    for lags in range(1, max_lags + 1):
        job.check()
        ts, X = ar_design(y, lags, step)
        if len(ts) < lags + 3:
            break
        cut = max(lags + 2, int(len(ts) * 0.8))
        if cut >= len(ts):
            cut = len(ts)
        w = np.linalg.lstsq(np.hstack([np.ones((cut, 1)), X[:cut]]), y[ts[:cut]], rcond=None)[0]
        hold = slice(cut, len(ts)) if cut < len(ts) else slice(0, len(ts))
        m = regression_measures(y[ts[hold]], linear_output(X[hold], w))
        v = m.get(criterion)
        if v is None or math.isnan(v):
            continue
        score = -v if criterion == "r2" else v
        if best is None or score < best[0]:
            best = (score, lags)
    pred = np.full(n, np.nan)
    if best is not None:
        lags = best[1]
        ts, X = ar_design(y, lags, step)
        w = np.linalg.lstsq(np.hstack([np.ones((len(ts), 1)), X]), y[ts], rcond=None)[0]
        pred[ts] = linear_output(X, w)
        last = np.array([y[n - 1 - j] for j in range(lags)])
        forecast = float(linear_output(last[None, :], w)[0])
        model_name = "autoregression with %d lags" % lags
    else:
        lags = 0
        t = np.arange(n, dtype=float)
        A = np.column_stack([np.ones(n), t])
        w = np.linalg.lstsq(A, y, rcond=None)[0]
        pred = A @ w
        forecast = float(w[0] + w[1] * (n - 1 + step))
        model_name = "linear trend"
    fitted = ~np.isnan(pred)
    m = regression_measures(y[fitted], pred[fitted]) if fitted.any() else {}
    job.check()
    rows = [[frame.cols[0][r], frame.cols[frame.index(target_name)][r], None if np.isnan(pred[r]) else float(pred[r])]
            for r in range(n)]
    if cfg.get("opredict"):
        write_csv(cfg["opredict"], [tl_name, "Original_Y", "Predicted_Y"], rows)
    result = {"predict_step": step, "predict_value": forecast, "criterion": criterion,
              "criterion_value": m.get(criterion), "model_name": "LRegression",
              "model": model_name, "lags": lags, "intercept": float(w[0]),
              "coef": [float(v) for v in w[1:]], "rows": n}
    result.update({k: m.get(k) for k in ("mse", "mae", "mape", "r2")})
    for k, v in list(result.items()):
        if isinstance(v, float) and (math.isnan(v) or math.isinf(v)):
            result[k] = None
    if cfg.get("ofile"):
        write_json(cfg["ofile"], result)
    job.info("step %d: %s, forecast %s, %s %s" % (step, model_name, fmt(forecast), criterion,
                                                   fmt(m.get(criterion))))
    return True


# ----------------------------------------------------------------------------------------------
# sessions

def claim_help(u):
    with HELP_LOCK:
        return HELP.pop(u, None)


def serve_help(conn):
    u = uuid.uuid4().hex
    ch = HelpChannel()
    with HELP_LOCK:
        HELP[u] = ch
    conn.send(p_str(u))
    try:
        if conn.read_int() != 1010:
            return
        conn.read_str()
        while True:
            msg = ch.q.get()
            if msg is None:
                conn.send(p_str(""))
                break
            conn.send(p_str(msg))
    except (EOFError, OSError):
        pass
    finally:
        with HELP_LOCK:
            HELP.pop(u, None)


JOB_NAMES = {9006: "build", 9012: "time series", 9014: "feature selection"}


def serve_job(conn, code):
    u = conn.read_str()
    ch = claim_help(u) or HelpChannel()
    job, func, cfg, params = None, None, None, None
    worker = None
    ended = threading.Event()

    def end():
        ch.close()
        if not ended.is_set():
            ended.set()
            conn.try_send(p_int(1997))

    while True:
        try:
            op = conn.read_int()
        except (EOFError, OSError):
            if job:
                job.cancel()
            break
        if op == 1000:
            conn.send(p_str(u or uuid.uuid4().hex))
            params = conn.read_map()
            job, func, cfg = prepare_job(code, params, ch)
            conn.send(p_int(1 if func else 0))
            if not func:
                end()
        elif op == 1017 and func is not None and worker is None:
            if code == 9014:
                conn.read_str()

            def work(job=job, func=func, cfg=cfg, params=params):
                try:
                    result = run_job(job, func, cfg, params)
                    if code == 9014 and isinstance(result, str):
                        conn.try_send(p_int(8005) + p_str(result))
                finally:
                    end()

            worker = threading.Thread(target=work, daemon=True)
            worker.start()
        elif op == 1011:
            if job:
                job.cancel()
        elif op == 1997:
            break
    conn.close()


def prepare_job(code, params, ch):
    """Reads the parameter file: (job, function, config), function None when it cannot."""
    path = params.get("json_file") if isinstance(params, dict) else None
    job = Job("%s %s" % (JOB_NAMES.get(code, code), os.path.basename(path or "?")), [ch.put])
    try:
        cfg = read_json_file(path)
    except Exception as e:
        job.error("cannot read the parameter file %s: %s" % (path, e))
        return job, None, None
    if code == 9006:
        if "in_meta" in cfg or "o_model" in cfg:
            job.name = "impute train"
            job.set_log(cfg.get("log_para"))
            return job, job_impute_train, cfg
        job.set_log(cfg.get("logParam"))
        return job, job_build, cfg
    job.set_log(cfg.get("logParam"))
    if code == 9012:
        return job, job_time_series, cfg
    return job, job_feature_selection, cfg


def serve_predict(conn):
    if conn.read_int() != 1013:
        return
    params = conn.read_map()
    content = params.get("json_content")
    frame = None
    if content:
        names, rows = conn.read_table()
        frame = Frame(names or [], rows)
    job = Job("predict", [lambda m: conn.try_send(p_int(8005) + p_str(m))])

    def work():
        names, rows = None, []
        try:
            if content:
                cfg = json.loads(content)
            else:
                cfg = read_json_file(params.get("json_file"))
            job.set_log(cfg.get("log_para"))
            result = run_job(job, job_predict, cfg, frame)
            if result:
                names, rows = result
        except Exception as e:
            job.error("predict failed: %s" % e)
        finally:
            if content:
                conn.try_send(p_int(1012) + p_table(names, rows))
            conn.try_send(p_int(1997))

    worker = threading.Thread(target=work, daemon=True)
    worker.start()
    while True:
        try:
            op = conn.read_int()
        except (EOFError, OSError):
            break
        if op == 1011:
            job.cancel()
    job.cancel()


def serve_script(conn):
    if conn.read_int() != 1018:
        return
    path = conn.read_str()
    env, error = {"__name__": "__standin_script__", "__file__": path}, None
    try:
        with open(path, encoding="utf-8") as f:
            source = f.read()
        exec(compile(source, path, "exec"), env)
        if not callable(env.get("main")):
            error = "%s defines no main(*args) function" % path
    except Exception as e:
        error = "cannot load %s: %s" % (path, e)
    while True:
        try:
            op = conn.read_int()
        except (EOFError, OSError):
            return
        if op != 1019:
            continue
        if error:
            LOG.error("script: %s", error)
            conn.send(p_int(-1) + p_str(error))
            continue
        conn.send(p_int(0))
        args = conn.read_row_data()
        try:
            names, rows = to_table(env["main"](*args))
        except Exception:
            LOG.error("script %s failed: %s", path, traceback.format_exc())
            names, rows = None, []
        conn.send(p_table(names, rows))


def to_table(result):
    if result is None:
        return None, []
    if isinstance(result, np.ndarray):
        result = result.tolist()
    if isinstance(result, dict):
        if set(result) == {"columns", "data"}:
            return [str(c) for c in result["columns"]], [list(r) for r in result["data"]]
        vals = list(result.values())
        if vals and all(isinstance(v, (list, tuple)) for v in vals) and len(set(len(v) for v in vals)) == 1:
            names = [str(k) for k in result]
            return names, [list(r) for r in zip(*vals)]
        return [str(k) for k in result], [vals]
    if isinstance(result, (list, tuple)):
        items = list(result)
        if items and all(isinstance(x, dict) for x in items):
            names = []
            for x in items:
                for k in x:
                    if str(k) not in names:
                        names.append(str(k))
            return names, [[x.get(k) for k in names] for x in items]
        if items and all(isinstance(x, (list, tuple)) for x in items):
            width = max(len(x) for x in items)
            return ["_%d" % (i + 1) for i in range(width)], [list(x) + [None] * (width - len(x)) for x in items]
        return ["value"], [[x] for x in items]
    return ["value"], [[result]]


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        conn = Conn(self.request)
        try:
            if conn.read_int() != MAGIC:
                return
            code = conn.read_int()
            if code == 13630:
                conn.send(p_int(1))
            elif code == 1999:
                LOG.info("quit requested")
                quit_server(self.server)
            elif code in (9009, 9013, 9015):
                serve_help(conn)
            elif code in (9006, 9012, 9014):
                serve_job(conn, code)
            elif code == 9007:
                serve_predict(conn)
            elif code == 9011:
                conn.send(p_int(1012) + p_int(0) + p_int(1997))
            elif code == 9008:
                serve_script(conn)
            else:
                LOG.warning("unknown session code %d", code)
        except (EOFError, ConnectionError):
            pass
        except Exception:
            LOG.error(traceback.format_exc())
        finally:
            conn.close()


def quit_server(server):
    """Stops at once: running jobs end with the process."""
    try:
        server.socket.close()
    finally:
        LOG.info("stopped")
        _SERVER_LOG.flush()
        os._exit(0)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    global SLOTS
    try:
        port = int(_ARGV[1]) if len(_ARGV) > 1 else 8510
    except ValueError:
        port = 8510
    try:
        nproc = max(1, int(_ARGV[2])) if len(_ARGV) > 2 else 2
    except ValueError:
        nproc = 2
    SLOTS = threading.BoundedSemaphore(nproc)
    server = Server(("127.0.0.1", port), Handler)
    LOG.info("stand-in modelling server %s listening on 127.0.0.1:%d, %d jobs at a time", VERSION, port, nproc)
    try:
        server.serve_forever()
    finally:
        quit_server(server)


if __name__ == "__main__":
    main()
