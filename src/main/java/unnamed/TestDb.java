package unnamed;

/**
 * Marks the methods of the hand-run checks in slice. It is deliberately not JUnit's Test, so no
 * test runner picks those methods up.
 */
public @interface TestDb {
}
