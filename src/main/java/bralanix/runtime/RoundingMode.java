/*
 * Maps each of the seven permitted rounding-mode types to a name and a fixed rank, and orders
 * values by that rank. The nested Linkage$ helper runs method-handle bootstrap methods and turns
 * their failures into LinkageError subclasses. It also caches one outcome per cell, so every
 * caller of a cell sees the same value or the same error.
 */
package bralanix.runtime;

public sealed interface RoundingMode permits HALF_UP, HALF_EVEN, HALF_DOWN, UP, DOWN, CEILING, FLOOR {
  public static String __tag(Object value) {
    // A non-null value that matches none of the seven cases ends in IllegalStateException, and
    // __order does the same.
    return (switch (value) {
      case HALF_UP mode -> "HALF_UP";
      case HALF_EVEN mode -> "HALF_EVEN";
      case HALF_DOWN mode -> "HALF_DOWN";
      case UP mode -> "UP";
      case DOWN mode -> "DOWN";
      case CEILING mode -> "CEILING";
      case FLOOR mode -> "FLOOR";
      default -> throw new IllegalStateException();
    });
  }

  public static int __order(Object value) {
    return (switch (value) {
      case HALF_UP mode -> 0;
      case HALF_EVEN mode -> 1;
      case HALF_DOWN mode -> 2;
      case UP mode -> 3;
      case DOWN mode -> 4;
      case CEILING mode -> 5;
      case FLOOR mode -> 6;
      default -> throw new IllegalStateException();
    });
  }

  /**
   * Compares by __order, so [FLOOR, UP, HALF_UP] sorts to [HALF_UP, UP, FLOOR], and comparing any
   * value outside the seven types throws.
   */
  public static java.util.Comparator<Object> __ordering() {
    return java.util.Comparator.comparingInt(RoundingMode::__order);
  }

  /**
   * Runtime method-handle linkage helpers. These keep bootstrap and handle invocation failures
   * inside the runtime package.
   */
  final class Linkage$ {
    /**
     * Three cells, indices 0 to 2, each null until its first keep.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells
        = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

    final Object value;

    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first store into a cell succeeds; a later or racing keep discards its own outcome
      // and returns the one already stored.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        var made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is taken as the expected MethodType, so a call site whose target has any
        // other type is rejected.
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in arguments[2] converts the bootstrap's result to
        // that type, so a result that doesn't fit throws and becomes a BootstrapMethodError.
        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Defaults to IncompatibleClassChangeError, which the checks below replace for access,
      // missing-method and missing-field failures. A cause that is already a LinkageError was
      // returned above as is.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any throwable unchecked through the type parameter and never returns; the
     * RuntimeException return type lets a caller write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
