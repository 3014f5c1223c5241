package com.liferay.tools.patching;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Class for holding the different types of requirements for a specific patch.
 * The possible requirement types are:
 *
 * <ul>
 * 	<li>"fix for" - it means that we need a patch containing the specific fix.
 * For example, the requirement "<i>fix for LPS-6666</i>" is met by an
 * installed patch which fixes LPS-6666.</li>
 * 	<li>Combination of component, comparator and version number:
 *		<ul>
 *			<li>When we need a patch from a specific component such as "Calendar"
 *			and the version of the component should be greater than 50 -
 *			<i>"Calendar>50"</i> should be added.</li>
 *			<br />
 *			<li>When we need a patch from a specific component such as "Calendar"
 *			and the version of the component should be greater or equal than 50 -
 *			<i>"Calendar>=50"</i> should be added.</li>
 *			<br />
 *			<li>When we need a patch from a specific component such as "Calendar"
 *			and the version of the component should be lower than 50 -
 *			<i>"Calendar<50"</i> should be added.</li>
 *			<br />
 *			<li>When we need a patch from a specific component such as "Calendar"
 *			and the version of the component should be equal to 50 -
 *			<i>"Calendar=50"</i> should be added.</li>
 *			<br />
 *			<li>When we need a patch from a specific component such as "Calendar"
 *			and the version of the component should be equal to 50 -
 *			<i>"Calendar-50"</i> should be added. This requirement is equal to
 *			the previous.</li>
 *			<br />
 *			<li>"!" - outcast requirement. If this is a part of the requirement,
 *			this means that the patch cannot be installed if the given version
 *			of a specific component is already installed.</li>
 *		</ul>
 * </ul>
 *
 */
public class PatchRequirement {

	public static final String FIX_FOR = "fix for";

	/**
	 * Accepts "fix for <issue>" or "[!]<component><comparator><version>". A "-" comparator is
	 * stored as "=". A leading "!" replaces whatever comparator was written, so "!Calendar>50"
	 * only excludes version 50 exactly.
	 */
	public PatchRequirement(String value) {
		value = value.trim();
		if (value.startsWith(FIX_FOR)) {
			_comparator = FIX_FOR;
			// Skips the prefix and the one character after it, so "fix for LPS-6666" gives
			// "LPS-6666".
			_issue = value.substring(FIX_FOR.length() + 1);
		} else {
			// find() accepts a match anywhere in the value. The component cannot contain '<' or
			// '>', but it can end in '=' or '-'. Backtracking leaves at least one of [<>=-] for
			// group 3, so "Calendar-50" splits into "Calendar", "-", "50".
			Matcher m = _pattern.matcher(value);

			if (!m.find()) {
				throw new IllegalArgumentException();
			}

			if (m.group(1).equals("!")) {
				_comparator = "!";
			} else if (m.group(3).equals("-")) {
				_comparator = "=";
			} else {
				_comparator = m.group(3);
			}

			_component = m.group(2);
			// A digit run too large for an int makes this throw NumberFormatException.
			_version = Integer.valueOf(m.group(4));
		}
	}

	/**
	 * Checks each requirements of the Patch with the given list of patches.
	 * @param installedPatches
	 * @param patch
	 * @return true if the requirements are met. Otherwise it returns false.
	 */
	public boolean checkRequirements(Patch[] installedPatches, Patch patch) {
		// Only installed patches with status 0 and a manifest id different from the checked patch
		// count. The first matching positive condition returns true, and a version hit on a "!"
		// requirement or a version at or above a "<" or "<=" limit returns false at once.
		for (Patch installedPatch : installedPatches) {
			if (installedPatch.getStatus() == 0 &&
				!installedPatch.getManifestId().equals(patch.getManifestId())) {

				if (_comparator.equals(FIX_FOR) &&
					(installedPatch.getFixedIssues() != null)) {

					for (String fixedIssue :
						installedPatch.getFixedIssues()) {

						if (fixedIssue.equals(_issue)) {
							return true;
						}
					}
				}

				if (installedPatch.getComponent().equals(_component)) {

					if (_comparator.equals("=")) {
						if (installedPatch.getVersion() == _version) {
							return true;
						}
					}
					else if (_comparator.equals("!")) {
						if (installedPatch.getVersion() == _version) {
							return false;
						}
					}
					else if (_comparator.equals(">")) {
						if (installedPatch.getVersion() > _version) {
							return true;
						}
					}
					else if (_comparator.equals(">=")) {
						if (installedPatch.getVersion() >= _version) {
							return true;
						}
					}
					else if (_comparator.equals("<")) {
						if (installedPatch.getVersion() >= _version) {
							return false;
						}
					}
					else if (_comparator.equals("<=")) {
						if (installedPatch.getVersion() > _version) {
							return false;
						}
					}
				}
			}
		}

		// Reached when no installed patch decided the result. Requirements that need something
		// present (">", ">=", "=", "fix for") fail. The others pass because nothing conflicting
		// was found.
		if ((_comparator.charAt(0) == '>') || (_comparator.charAt(0) == '=') ||
			_comparator.equals(FIX_FOR)) {
			return false;
		} else {
			return true;
		}
	}

	public String toString() {
		if (_comparator.equals("!")) {
			return "cannot be installed together with " + _component + "-" +
				_version;
		} else if (_comparator.equals("=")) {
			return "requires " + _component + "-" + _version;
		} else if (_comparator.equals(">")) {
			return "needs newer than version " + _version + " from component " +
				_component;
		} else if (_comparator.equals(">=")) {
			return "needs at least version " + _version + " from component " +
				_component;
		} else if (_comparator.equals("<")) {
			return "cannot be installed with " + _component + " patches " +
				"version " + _version + " or newer";
		} else if (_comparator.equals("<=")) {
			return "cannot be installed with " + _component + " patches " +
				"newer than version " + _version;
		} else if (_comparator.equals(FIX_FOR)) {
			return "needs a patch which fixes " + _issue;
		} else {
			return "requirement is unkwnon";
		}
	}

	/**
	 * Groups: 1 optional "!", 2 component, 3 comparator characters, 4 version digits.
	 */
	private static Pattern _pattern = Pattern.compile(
		"(!?)([^<>]+)([<>=-]+)([0-9]+)");
	private String _comparator;
	private String _component;
	private String _issue;
	private int _version;
}
